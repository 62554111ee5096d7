// Stand-in for the printer's device API (CATS): synchronised settings, sent as the object itself (DID_CHANGE_RESOURCE.SyncSetting).
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class SyncSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer firmUpdate;
    private final Integer soundVolume;

    /** @param firmUpdate null: 設定なし, 1 以上: 有効, 0 以下: 無効 */
    public SyncSetting(Integer firmUpdate, Integer soundVolume) {
        this.firmUpdate = firmUpdate;
        this.soundVolume = soundVolume;
    }

    public Integer getFirmUpdate() {
        return firmUpdate;
    }

    public Integer getSoundVolume() {
        return soundVolume;
    }
}
