/*
 * Result codes for activation, each carrying a string value from getValue. There are three groups:
 * codes the EDC server returns, in the 700s; errors raised inside the SDK, in the 800s; and errors
 * raised inside Cheetah, in the 900s. CheetahActivationReturnCodeConvertMap produces these
 * constants from raw server codes and from SDK error causes.
 */
package jp.co.velralio.advop.serverinstall.exception;

public enum CheetahActivationReturnCode
{
    // EDCサーバーが返却した処理結果コード
    EDCServerSuccess("0"),
    /**
     * The server group runs from 700 to 718, with 719 declared separately at the end of the enum.
     */
    EDCServerInternalError("700"),
    EDCServerNotRegisteredProductKey("701"),
    EDCServerInvalidLicense("702"),
    EDCServerNotRegisteredApplicationId("703"),
    EDCServerNoReminderOfLicense("704"),
    EDCServerApplicationAlreadyActivated("705"),
    EDCServerLicenseUnissued("706"),
    EDCServerNotAvailableUpdateDate("707"),
    EDCServerIllegalProductKey("708"),
    EDCServerLicenseLimitOver("709"),
    EDCServerExpirationProductKey("710"),
    EDCServerConditionalInstallation("711"),
    EDCServerApplicationAlreadyUpdated("712"),
    EDCServerProductIDUnmatchDeviceType("713"),
    EDCServerCannotCoexistComponent("714"),
    EDCServerDependentComponentIsNotInstalled("715"),
    EDCServerReplacementOfCustomComponent("716"),
    EDCServerComponentIsNotDeployed("717"),
    EDCServerValidityCheckError("718"),

    // SDK内部で発生したエラーコード
    SDKInternalError("800"),
    /**
     * The network-related SDK errors each get their own value from 801 to 807, so callers can tell
     * them apart.
     */
    SDKNetworkErrorTimeOut("801"),
    SDKNetworkErrorSsl("802"),
    SDKNetworkErrorProxyAuthenticationRequired("803"),
    SDKNetworkErrorProxyGatewayTimeOut("804"),
    SDKNetworkErrorMaintenance("805"),
    SDKNetworkErrorServerBadResponse("806"),
    SDKNetworkErrorOther("807"),
    // Cheetah内部で発生したエラーコード
    CheetahInternalError("900"),
    /**
     * Cheetah's own errors use 900 and 901.
     */
    CheetahVerificationError("901"),

    // EDCサーバーが返却した処理結果コード
    EDCServerIncorrectKey("900"),
    EDCServerIncorrectSerialNumber("900"),
    EDCServerUpdateImpossible("900"),

    //EDCサーバーが返却した処理結果コード
    EDCServerReissueTrialLicense("719");

    /**
     * This value is set once in the constructor and never reassigned.
     */
    private String value;

    CheetahActivationReturnCode(String value){
        this.value = value;
    }

    /**
     * Return the value.
     * @return value
     */
    public String getValue(){
        return this.value;
    }
}
