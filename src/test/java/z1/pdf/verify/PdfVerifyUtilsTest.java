/*
 * Exercises PdfVerifyUtils.verify on PDFs built and signed in memory with iText and Bouncy Castle.
 * The constructor creates one RSA key pair and a long-lived self-signed certificate. The cert
 * method builds further certificates over that key, pdf renders a one-page document, and sign adds
 * a detached CMS signature as an incremental update. Each rejection test passes crafted bytes to
 * assertFault, which expects a PdfVerifyTerminateException whose message equals the named
 * ErrorMsg.
 */
package z1.pdf.verify;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import z1.pdf.verify.constant.ErrorMsg;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

import static org.junit.Assert.*;

public class PdfVerifyUtilsTest {

    private final KeyPair key;

    private final X509Certificate good;

    public PdfVerifyUtilsTest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Every certificate below shares this pair, so tests that vary the certificate never vary
        // the signing key.
        generator.initialize(1024);
        key = generator.generateKeyPair();
        good = cert(2000, 2100);
    }

    /**
     * Builds a self-signed certificate valid from January 1 of fromYear to January 1 of toYear,
     * since GregorianCalendar months count from zero; the year also goes into the CN, so
     * cert(2001, 2100) differs from good.
     */
    private X509Certificate cert(int fromYear, int toYear) throws Exception {
        X500Name name = new X500Name("CN=test" + fromYear);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new GregorianCalendar(fromYear, 0, 1).getTime(), new GregorianCalendar(toYear, 0, 1).getTime(),
                name, key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }

    private static byte[] pdf(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        // Marks the page as used so a document with empty text still gets a page; pdf("") then
        // yields a page with no text for the TEXT_MISSING case.
        writer.setPageEmpty(false);
        document.add(new Paragraph(text));
        document.close();
        return out.toByteArray();
    }

    private byte[] sign(byte[] pdf, X509Certificate cert, int year) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Append mode writes the signature as an incremental update, so signing an already signed
        // file keeps the earlier signature, as the double-signing tests need.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        // The signing time is June 1 of the given year, so with cert(2020, 2030) year 2019 falls
        // before validity and 2031 after.
        appearance.setSignDate(new GregorianCalendar(year, 5, 1));
        MakeSignature.signDetached(appearance, new BouncyCastleDigest(), new PrivateKeySignature(key.getPrivate(), "SHA-256", null),
                new Certificate[]{cert}, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        return out.toByteArray();
    }

    /**
     * Any other exception propagates and fails the test, and a normal return fails through fail.
     */
    private static void assertFault(ErrorMsg expected, byte[] bytes) throws Exception {
        try {
            PdfVerifyUtils.verify(bytes);
            fail("expected " + expected);
        } catch (PdfVerifyTerminateException e) {
            assertEquals(expected.toString(), e.getMessage());
        }
    }

    @Test
    public void verifiesGoodSignedPdfs() throws Exception {
        byte[] signed = sign(pdf("invoice"), good, 2026);
        PdfVerifyUtils.verify(signed);
        PdfVerifyUtils.verify(sign(signed, good, 2026));
        PdfVerifyUtils.verify(sign(pdf("invoice"), cert(2020, 2022), 2021));
    }

    @Test
    public void looksUpMessageByCode() {
        assertEquals("文件被篡改", ErrorMsg.getMsg(104));
        assertNull(ErrorMsg.getMsg(0));
    }

    @Test
    public void rejectsBadInput() throws Exception {
        assertFault(ErrorMsg.BLANK_PARAM, null);
        assertFault(ErrorMsg.ERROR_FILE_FORMAT, new byte[0]);
        assertFault(ErrorMsg.ERROR_FILE_FORMAT, "hello".getBytes());
    }

    @Test
    public void rejectsUnsignedAndTextless() throws Exception {
        assertFault(ErrorMsg.SIGNATURE_MISSING, pdf("invoice"));
        assertFault(ErrorMsg.TEXT_MISSING, sign(pdf(""), good, 2026));
    }

    @Test
    public void rejectsTampering() throws Exception {
        byte[] signed = sign(pdf("invoice"), good, 2026);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(new PdfReader(signed), out, '\0', true);
        // Drawing a rectangle after signing, again appended, changes page content outside the
        // signed revision.
        stamper.getOverContent(1).rectangle(0, 0, 9, 9);
        stamper.close();
        assertFault(ErrorMsg.FILE_TAMPERED, out.toByteArray());
        // Finds the first PDF date string and flips the first digit of its year between 1 and 2,
        // so the byte always changes, e.g. 2026 becomes 1026.
        int at = new String(signed, "ISO-8859-1").indexOf("(D:") + 3;
        signed[at] = (byte) (signed[at] == '1' ? '2' : '1');
        assertFault(ErrorMsg.INVALID_SIGNATURE, signed);
    }

    @Test
    public void rejectsSignDateOutsideCertificate() throws Exception {
        X509Certificate cert = cert(2020, 2030);
        assertFault(ErrorMsg.SIGNDATE_EARLY, sign(pdf("invoice"), cert, 2019));
        assertFault(ErrorMsg.SIGNDATE_LATE, sign(pdf("invoice"), cert, 2031));
    }

    @Test
    public void rejectsDifferentCertificates() throws Exception {
        assertFault(ErrorMsg.CERT_DIFFERENCES, sign(sign(pdf("invoice"), good, 2026), cert(2001, 2100), 2026));
    }
}
