/*
 * Lists the verification failures, each pairing a message with a numeric code; toString joins the
 * two so exception messages carry both.
 */
package z1.pdf.verify.constant;

/**
 * 错误消息
 */
public enum ErrorMsg {
    BLANK_PARAM("参数不能为空",100),
    ERROR_FILE_FORMAT("文件格式不正确",101),
    TEXT_MISSING("检测到票面信息缺失,疑似普通图片",102),
    SIGNATURE_MISSING("未检测到签章信息",103),
    FILE_TAMPERED("文件被篡改",104),
    CERT_DIFFERENCES("多个证书存在差异",105),
    SIGNDATE_EARLY("签章时间早于签章证书有效起始时间",106),
    SIGNDATE_LATE("签章时间超过签章证书有效截止时间",107),
    INVALID_SIGNATURE("签名验签无效",108),
    INVALID_TIMESTAMP_CERT("时间戳证书无效",109),

    ;

    private String msg;

    private int code;


    ErrorMsg(String msg, int code) {
        this.msg = msg;
        this.code = code;
    }

    @Override
    public String toString() {
        // For example, FILE_TAMPERED gives "104_" followed by its message.
        return this.code+"_"+this.msg;
    }

    /**
     * Linear search over all constants; an unknown code such as 999 yields null.
     */
    public static String getMsg(int code){
        for (ErrorMsg value : ErrorMsg.values()) {
            if(value.getCode()==code){
                return value.msg;
            }
        }

        return null;
    }


    public String getMsg() {
        return msg;
    }

    /**
     * Setters change the single shared constant, so every later toString and getMsg call sees the
     * new values.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
