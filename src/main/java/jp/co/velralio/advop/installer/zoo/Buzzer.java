/*
 * Plays tones through one shared ToneGenerator on the system stream at volume 100, which is
 * created when the class loads.
 */
package jp.co.velralio.advop.installer.zoo;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

public class Buzzer {
	
	private static final String TAG = "Inst:Z:Buz";
	
	public static final int BUZZER_ACK=107;
	public static final int BUZZER_NACK=108;
	
	// ToneGeneratorクラスのインスタンスの作成
	private static ToneGenerator sToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);

	/**
	* ビープ音を鳴らす
	*/
	public static void play() {
		// BUZZER_ACKを再生
		play(BUZZER_ACK);
	}
	
	/**
	* ビープ音を鳴らす
	* @param which ToneGeneratorの音の種類を指定する
	*/
	public static void play(int which) {
		// The value is passed straight to startTone, and its boolean result is only logged, so a
		// tone that fails to start is never reported to the caller.
		boolean result = sToneGenerator.startTone(which);
		
		Log.d(TAG, "play: " + which + " result:" + result);
	}
	
	
}
