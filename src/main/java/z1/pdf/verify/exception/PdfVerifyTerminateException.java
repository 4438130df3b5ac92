/*
 * Checked exception that stops verification early; callers must catch or declare it.
 */
package z1.pdf.verify.exception;

/**
 * 校验终止异常,消息为 ErrorMsg
 */
public class PdfVerifyTerminateException extends Exception {

    public PdfVerifyTerminateException(String message) {
        super(message);
    }
}
