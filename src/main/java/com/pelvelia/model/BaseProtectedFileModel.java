/*
 * Provides the shared table model for protected files, with one row per EntryInfo showing a
 * protection icon, file name, signer and recipients. Subclasses fill the protected data vector and
 * may override the archive hooks, which here report no archive and no entries and do nothing on
 * delete. EntryInfo turns a SecurityInfo into display strings once, at construction, and
 * EntryStreamBuilder gives readers the encrypted bytes of an entry: callers get a builder, read
 * their entries and then close it.
 */
package com.pelvelia.model;

import com.pelvelia.crypto.SecurityInfo;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.ui.ProActions;
import com.pelvelia.util.Utils;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class BaseProtectedFileModel<TEntryInfo extends BaseProtectedFileModel.EntryInfo> extends AbstractTableModel {
	protected BaseProtectedFileModel() {}

    public int getRowCount() {
        return data.size();
    }

    public int getColumnCount() {
        return BaseProtectedFileModel.COLUMNS.length;
    }

    public String getColumnName(int col) {
        return BaseProtectedFileModel.COLUMNS[col];
    }

    /**
     * Only the "Encrypted for" column is editable, and only for rows with more than one recipient.
     */
    public boolean isCellEditable(int row, int col) {
        return col == 3 && data.elementAt(row).recipients.size() > 1;
    }

    public Class getColumnClass(int col) {
        if(col < 1)
            return Icon.class;
        return String.class;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        TEntryInfo entryInfo = data.elementAt(rowIndex);
        switch(columnIndex)
        {
        // Rows with security data show the protected icon; plain entries, whose securityInfo is
        // null, show the not-protected icon.
        case 0:
			if (entryInfo.securityInfo != null)
				return ProActions.getIcon();
			else
				return ProActions.getNotProtectedIcon();
        case 1:
            return entryInfo.fileName;
        case 2:
            return entryInfo.signedBy;
        case 3:
            return entryInfo.encryptedFor;
        }
        // Any column index beyond the four known ones yields "-".
        return "-";
    }
    
    public boolean isArchive() {return false;}
    
    public boolean containsEntry(String entry) {return false;}
    
    public void deleteRows(int[] rows, Component c) {}
    
    /**
     * Fixes the icon column at no more than 20 pixels and gives the three text columns starting
     * widths; the table must have at least four columns.
     */
    public void setColWidths(JTable table)
    {
        // The widths set below are kept, and the table may scroll sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumnModel tcm = table.getColumnModel();
        TableColumn tc;
        tc = tcm.getColumn(0);
        tc.setResizable(false);
        tc.setMaxWidth(20);
        tcm.getColumn(1).setPreferredWidth(130);
        tcm.getColumn(2).setPreferredWidth(100);
        tcm.getColumn(3).setPreferredWidth(150);
    }

    public TEntryInfo getRowInfo(int row)
    {
        return data.elementAt(row);
    }
    
    /**
     * The base builder opens each entry's encryptedFilePath as a file; ArchiveProtectedFileModel
     * returns a zip-based builder instead.
     */
    public EntryStreamBuilder getEntryStreamBuilder() throws IOException {
        return new EntryStreamBuilder();
    }
	
	private static final String COLUMNS[] = {
	    " ", "Filename", "Signed by", "Encrypted for"
	};
    protected Vector<TEntryInfo> data = new Vector<TEntryInfo>();
    
    public static class EntryInfo {
	    public SecurityInfo securityInfo;
	    public long fileSize;
	    public String fileName;
	    public String encryptedFilePath;
	    public String signedBy;
	    public KeyRing signer;
	    public String encryptedFor;
	    public Vector<?> recipients;
	    public String recipientsAsList;
	    public boolean missingKeys;
		
		protected EntryInfo() {};
		
        public EntryInfo(SecurityInfo securityInfo, String encryptedFilePath,
		        long fileSize) {
			this.securityInfo = securityInfo;
			this.fileName = securityInfo.getFileName();
			this.fileSize = fileSize;
			this.encryptedFilePath = encryptedFilePath;
			signer = securityInfo.getSigner();

			// The checks run in order: content that is encrypted but cannot be decrypted gets a
			// blank signer; otherwise the row shows "Not signed", the known signer's user id, or
			// the unknown signer's formatted key id.
			if (securityInfo.isEncrypted() && !securityInfo.isDecryptPossible())
				signedBy = "";
			else if (!securityInfo.isSigned())
				signedBy = "Not signed";
			else if (securityInfo.getSigner() != null) {
				signedBy = signer.getUserId();
			} else
				signedBy = "Unknown signer: " + Utils.formatKeyId(securityInfo.getSignerId());
			encryptedFor = securityInfo.getEncryptorsAsString();
			
			recipients = securityInfo.getEncryptors();
			if (recipients == null) {
			    // Fall back to the encryptors whose keys are unknown
			    recipients = securityInfo.getUnknownEncryptors();
			}
			recipientsAsList = securityInfo.getEncryptorsAsStringList();

			// True when decryption is impossible or the signing key is unknown, so both kinds of
			// missing key raise the same flag.
			missingKeys = (securityInfo.isEncrypted() && 
					!securityInfo.isDecryptPossible()) || 
					(securityInfo.isSigned() && 
							securityInfo.getSigner() == null);
		}
		
		/**
		 * Reads straight from the file path; entries inside an archive are read through a builder
		 * instead.
		 */
		public InputStream getEncryptedInputStream() throws IOException {
            return new FileInputStream(encryptedFilePath);
        }
	}

	public static class EntryStreamBuilder {
        public InputStream getEncryptedInputStream(EntryInfo entryInfo) throws IOException {
            return new FileInputStream(entryInfo.encryptedFilePath);
        }
        
        /**
         * Nothing to release, because each stream from this builder is a separate file stream that
         * the caller closes.
         */
        public void close() throws IOException {
        }
    }
}
