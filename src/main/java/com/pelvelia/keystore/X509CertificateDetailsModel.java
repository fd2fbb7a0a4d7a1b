/*
 * Supplies a two-column Swing table describing one X.509 certificate: column 0 shows fixed labels
 * from NAMES, column 1 short values, and getDetail returns a longer text for a row, partly HTML.
 * The constructor fills the data and detail vectors once, in the same row order as NAMES, so index
 * i of all three refers to the same field. Adding or reordering a row therefore means changing all
 * three together. shaDigest can also be called on its own to produce a spaced thumbprint string.
 */
package com.pelvelia.keystore;

import com.pelvelia.register.CheckLicense;

import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

public class X509CertificateDetailsModel extends AbstractTableModel {
    private Vector<String> data;
    private Vector<String> detail;
    
    
    public X509CertificateDetailsModel(X509CertificateModel certModel){
        data = new Vector<String>(10);
        detail = new Vector<String>(10);
        getData(certModel);
    }

    /**
     * The row count comes from NAMES, so it matches the data only while getData adds exactly one
     * value per label.
     */
    public int getRowCount() {
        return NAMES.length;
    }

    public int getColumnCount() {
        return 2;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Column 0 is the label; any other column index returns the value.
        if (columnIndex == 0){
            return NAMES[rowIndex];
        }

        return data.elementAt(rowIndex);
    }
    
    public String getDetail(int rowIndex){
    	return detail.elementAt(rowIndex);
    }

    private void getData(X509CertificateModel certModel){
        X509Certificate certificate = certModel.getCertificate();
        data.add("X509 v" + certificate.getVersion());
        // Indexes read back from data, here and for rows 4 to 6, rely on the add order above.
        detail.add("Public Key Certificate Type: " + data.elementAt(0));

        // The short value is the low 64 bits of the serial in hex, so 255 gives ff, while the
        // detail shows the full decimal number.
        data.add(Long.toHexString(certificate.getSerialNumber().longValue()));
        detail.add("Serial number: " + certificate.getSerialNumber());

        data.add(certModel.getOwnerName());
        StringBuffer sb = new StringBuffer();
        sb.append("<u>Key Owner:</u><br>");
        try {
        	buildPrincipalDetails(PrincipalUtil.getSubjectX509Principal(certificate), sb);
        } catch (CertificateEncodingException e){
        	e.printStackTrace();
        	sb.append("N/A");
        }
        detail.add(sb.toString());

        data.add(certModel.getIssuerName());
        // The buffer is reused, so it is emptied before each new block.
        sb.delete(0, sb.length());
        sb.append("<u>Certified by:</u><br>");
        try {
        	buildPrincipalDetails(PrincipalUtil.getIssuerX509Principal(certificate), sb);
        } catch (CertificateEncodingException e){
        	e.printStackTrace();
        	sb.append("N/A");
        }
        detail.add(sb.toString());

        data.add(certificate.getNotBefore().toString());
        detail.add("Valid from: " + data.elementAt(4));

        data.add(certificate.getNotAfter().toString());
        detail.add("Valid to: " + data.elementAt(5));

        data.add(certificate.getSigAlgName());
        detail.add("Signature: " + data.elementAt(6));

        sb.delete(0, sb.length());
        sb.append(certificate.getPublicKey().getAlgorithm());
        sb.append(", key length - ");
        sb.append(certModel.getOwnerKeyStrength());
        String str = sb.toString();
        data.add(str);
        detail.add("Public key: " + str);

        data.add("SHA-1");
        detail.add("Thumbprint algorithm - SHA-1");

        // shaDigest returns null on failure, and that null becomes both the value and the detail
        // of the last row.
        String th = shaDigest(certificate);
        data.add(th);
        detail.add(th);
    }

    private static void buildPrincipalDetails(X509Principal dn, StringBuffer buf){
    	// Only the first value of each attribute is shown, in the fixed order common name, email,
    	// unit, organization, city, state, country; absent attributes are skipped.
    	Vector<?> v = dn.getValues(X509Name.CN);
        if (v.size() > 0){
            buf.append("Common name: ").append(v.elementAt(0)).append("<br>\n");
        }

        v = dn.getValues(X509Name.E);
        if (v.size() > 0){
            buf.append("Email: ").append(v.elementAt(0)).append("<br>\n");
        }

        v = dn.getValues(X509Name.OU);
        if (v.size() > 0){
            buf.append("Organizational unit: ").append(v.elementAt(0)).append("<br>\n");
        }

        v = dn.getValues(X509Name.O);
        if (v.size() > 0){
            buf.append("Organization: ").append(v.elementAt(0)).append("<br>\n");
        }

        v = dn.getValues(X509Name.L);
        if (v.size() > 0){
            buf.append("City: ").append(v.elementAt(0)).append("<br>\n");
        }

        v = dn.getValues(X509Name.ST);
        if (v.size() > 0){
            buf.append("State/County/Region: ").append(v.elementAt(0)).append("<br>\n");
        }

        v = dn.getValues(X509Name.C);
        if (v.size() > 0){
            buf.append("Country: ").append(v.elementAt(0)).append("<br>\n");
        }

    }

	public static String shaDigest(X509Certificate cert){
		try {
			// SHA-1 digest of the encoded certificate
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			// Calculating digest
			byte[] hash = md.digest(cert.getEncoded());

            StringBuffer sb = new StringBuffer(64);
            byte[] hashEncode = CheckLicense.hexEncode(hash);
            // Starting the counter at 2 puts a space after every second character, so the
            // characters abcdef come out as ab cd ef.
            int spaceCnt = 2;
			for (byte b : hashEncode){
                if (spaceCnt-- == 0){
                    sb.append(' ');
                    spaceCnt = 1;
                }
				sb.append((char)b);
			}
			return sb.toString();
		} catch (Exception e){
			// Any failure is printed, and null is returned instead of an exception being thrown.
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Labels in row order; this must match the order in which getData adds values.
	 */
	private static final String[] NAMES = { "Version", "Serial No", "Key Owner",
			    "Certified By", 
                "Valid from", "Valid to", 
			    "Signature Algorithm", "Public Key", "ThumbPrint Algorithm", "Thumbprint" };

}
