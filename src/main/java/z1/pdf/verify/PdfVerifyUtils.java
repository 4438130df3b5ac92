/*
 * Checks that a byte array is a signed PDF, throwing a PdfVerifyTerminateException with an
 * ErrorMsg string at the first failed check. verify checks the whole file first: non-null input,
 * the header, at least one signature, text on page one, and a revision count that matches the
 * signature count. It then walks each signature in the order the reader lists them. For each one
 * it checks coverage, signing date against the certificate, validity, certificate equality and any
 * timestamp. The BouncyCastle provider is registered once, when the class loads.
 */
package z1.pdf.verify;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import z1.pdf.verify.constant.ErrorMsg;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

public class PdfVerifyUtils {



    static {
        Security.addProvider(new BouncyCastleProvider());

    }

    /**
     * Returns normally only when every check passes; failures found here carry messages such as
     * "104_" plus the tampering text, while reader errors propagate as they are.
     */
    public static void verify(byte[] bytes) throws Exception{
        if(bytes==null){
            throw new PdfVerifyTerminateException(ErrorMsg.BLANK_PARAM.toString());
        }
        //文件头必须为 "%PD"
        if(bytes.length<3||bytes[0]!=0x25||bytes[1]!=0x50||bytes[2]!=0x44){
            throw new PdfVerifyTerminateException(ErrorMsg.ERROR_FILE_FORMAT.toString());
        }

        PdfReader reader=new PdfReader(bytes);

        AcroFields acroFields = reader.getAcroFields();
        List<String> signNames = acroFields.getSignatureNames();

        if(signNames.isEmpty()){
            throw new PdfVerifyTerminateException(ErrorMsg.SIGNATURE_MISSING.toString());
        }

        //检测第一页是否有文本(无文本则疑似普通图片)
        String extract = PdfTextExtractor.getTextFromPage(reader, 1);
        if("".equals(extract)){
              throw new PdfVerifyTerminateException(ErrorMsg.TEXT_MISSING.toString());
        }

        //文件修改次数
        int totalRevisions = acroFields.getTotalRevisions();
        // Each revision must match exactly one signature; any difference is reported as tampering.
        if (totalRevisions!=signNames.size()){
            throw new PdfVerifyTerminateException(ErrorMsg.FILE_TAMPERED.toString());
        }

        byte[] certBytesBase=null;
        for (String name : signNames) {

            PdfPKCS7 sign = acroFields.verifySignature(name);

            // Only the signature in the latest revision must span the whole file, since earlier
            // signatures cover just their own revision.
            if(totalRevisions==acroFields.getRevision(name)){
                //最后一个版本的签名必须覆盖整个文件,确保签名后文件内容没有被篡改。
                if(!acroFields.signatureCoversWholeDocument(name)) {
                    throw new PdfVerifyTerminateException(ErrorMsg.FILE_TAMPERED.toString());
                }
            }
            //验证签名日期是否在签名证书有效日期内
            if(sign.getSignDate().getTime().getTime()<sign.getSigningCertificate().getNotBefore().getTime()){
                //判断签名时间早于证书开始时间
                throw new PdfVerifyTerminateException(ErrorMsg.SIGNDATE_EARLY.toString());
            }
            // Both bounds are inclusive: a signing time equal to notBefore or notAfter, in
            // milliseconds, passes.
            if(sign.getSignDate().getTime().getTime()>sign.getSigningCertificate().getNotAfter().getTime()){
                //判断签名时间晚于证书结束时间
                throw  new PdfVerifyTerminateException(ErrorMsg.SIGNDATE_LATE.toString());
            }

            //验证签名是否有效
            if(!sign.verify()){
                throw new PdfVerifyTerminateException(ErrorMsg.INVALID_SIGNATURE.toString());
            }

            //验证多个签名之间的证书是否有差异
            if(totalRevisions>1) {
                // certBytesBase stays null for single-revision files, so they skip this
                // comparison; otherwise the first signature's certificate becomes the reference
                // for every later one.
                if (certBytesBase == null) {
                    certBytesBase = sign.getSigningCertificate().getEncoded();
                } else {
                    byte[] certBytes = sign.getSigningCertificate().getEncoded();
                    // The length check must come first so the byte loop below never indexes past
                    // the shorter array.
                    if (certBytes.length != certBytesBase.length) {
                        //证书字节长度不一致
                        throw new PdfVerifyTerminateException(ErrorMsg.CERT_DIFFERENCES.toString());
                    }
                    for (int i = 0; i < certBytesBase.length; i++) {
                        if (certBytesBase[i] != certBytes[i]) {
                            //证书内容不同
                            throw new PdfVerifyTerminateException(ErrorMsg.CERT_DIFFERENCES.toString());
                        }
                    }
                }
            }
            // checkValidity tests against the current clock rather than the signing date, and an
            // expired or not-yet-valid certificate is only printed, so verification continues.
            try{
                sign.getSigningCertificate().checkValidity();
            }catch (CertificateExpiredException e){
                //证书过期
                System.out.println("证书过期."+sign.getSigningCertificate().getSubjectDN().toString() );
            }catch (CertificateNotYetValidException e){
                //证书未到起始有效期
                System.out.println("证书未到起始有效期."+sign.getSigningCertificate().getSubjectDN().toString());
            }

            //检查时间戳
            boolean hasTimeStampToken = sign.getTimeStampToken()!=null;
            // A signature without a timestamp token passes; only a present token has its imprint
            // checked.
            if(hasTimeStampToken){
                //存在时间戳
                if(!sign.verifyTimestampImprint()){
                    //时间戳无效
                    throw new PdfVerifyTerminateException(ErrorMsg.INVALID_TIMESTAMP_CERT.toString());
                }
            }

        }
    }
}
