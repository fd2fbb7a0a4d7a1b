/*
 * Lists the entries of a zip archive as rows of the protected-file table, reading each entry whose
 * name ends in .asc, .pgp, .gpg or .sig with PGPReader to learn its signer and recipients. The
 * constructor keeps the zip open only while it scans; later reads go through
 * ArchiveEntryStreamBuilder, which opens its own ZipFile that the caller must close. Deleting rows
 * passes the chosen entry names to UpdateArchive, and the rows are removed here only after it
 * reports success.
 */
package com.pelvelia.model;

import com.pelvelia.crypto.PGPReader;
import com.pelvelia.crypto.SecurityInfo;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.ui.Main;
import com.pelvelia.ui.UpdateArchive;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

public class ArchiveProtectedFileModel extends BaseProtectedFileModel<ArchiveProtectedFileModel.ArchiveEntryInfo> {

    /**
     * Holds one open ZipFile so several entries can be read in turn; close releases it.
     */
    public static class ArchiveEntryStreamBuilder extends BaseProtectedFileModel.EntryStreamBuilder {       
        private ZipFile zipFile;
        
        public ArchiveEntryStreamBuilder(String archivePath) throws IOException {
            zipFile = new ZipFile(archivePath);
        }
        
        /**
         * The entry info must be an ArchiveEntryInfo, because its zip entry name selects the
         * stream.
         */
        public InputStream getEncryptedInputStream(BaseProtectedFileModel.EntryInfo entryInfo) throws IOException {
            return zipFile.getInputStream(zipFile.getEntry(
                    ((ArchiveProtectedFileModel.ArchiveEntryInfo)entryInfo).archiveEntryName));
        }
        
        public void close() throws IOException {
            if (zipFile != null) zipFile.close();
        }
    }

    public static class ArchiveEntryInfo extends BaseProtectedFileModel.EntryInfo {
		public String archiveEntryName;
		
		/**
		 * Used for entries without security data: the zip entry name is also the shown name, and
		 * securityInfo stays null, so the table shows the not-protected icon.
		 */
		public ArchiveEntryInfo(String archiveFilePath, String entryName, long fileSize) {
	        this.archiveEntryName = entryName;
	        this.fileName = entryName;
	        this.fileSize = fileSize;
	        this.encryptedFilePath = archiveFilePath;
	    }
		
		/**
		 * The shown file name comes from the security data, while archiveEntryName keeps the zip
		 * name used for reads and deletes.
		 */
		public ArchiveEntryInfo(String archiveFilePath, String entryName, SecurityInfo securityInfo, long fileSize) {
	        super(securityInfo, archiveFilePath, fileSize);
	        this.archiveEntryName = entryName;
		}
	}

	private String archiveFilePath;

	public ArchiveProtectedFileModel(File archive) throws Exception {
	    
	    this.archiveFilePath = archive.toString();
	    
	    ZipFile zipFile = null;
	    try {
    	    zipFile = new ZipFile(archive);
    	    String strParent = archive.getParent();
    	    if (!strParent.endsWith(File.separator))
    	        strParent = strParent + File.separator;
    	    PGPKeyStore keyStore = PGPKeyStore.getInstance();
            for(Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); )
            {
                ZipEntry crtEntry = e.nextElement();
                String fs = crtEntry.getName().toLowerCase();
                String crtEntryName = crtEntry.getName();
                long size = crtEntry.getSize();
                // A zip entry may report an unknown size as -1; the compressed size is shown
                // instead.
                if (size == -1) size = crtEntry.getCompressedSize();
                // Only names with one of the four PGP extensions are opened, matched
                // case-insensitively; all other entries are listed as plain entries.
                if(!fs.endsWith(".asc") && !fs.endsWith(".pgp") && !fs.endsWith(".gpg") && !fs.endsWith(".sig"))
                {
                    data.add(new ArchiveEntryInfo(archiveFilePath, crtEntryName, size));
                    continue;
                }
                PGPReader reader = null;
                try {
                    reader = new PGPReader(zipFile.getInputStream(crtEntry), null, false);
                    // Key files are listed but not processed, so they also show as not protected.
                    if (reader.getSecurityInfo().isKey()) {
                        data.add(new ArchiveEntryInfo(archiveFilePath, crtEntryName, size));
                    } else {
                        // Processing against the key store fills in the signer and recipient
                        // details before the row is built from the security info.
                        reader.process(keyStore);
                        data.add(new ArchiveEntryInfo(archiveFilePath, crtEntryName, reader.getSecurityInfo(), size));
                    }
                } catch (Exception ex) {
                    // An entry that fails to parse is logged and left out of the table.
                    ex.printStackTrace();
                    continue;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            if(data.size() > 0)
                Collections.sort(data, new Comparator<ArchiveEntryInfo>() {
                    public int compare(ArchiveEntryInfo o1, ArchiveEntryInfo o2) {
                        return o1.archiveEntryName.compareTo(o2.archiveEntryName);
                    }
                });
	    } finally {
	        if (zipFile != null)
	            zipFile.close();
	    }
	}

    public boolean isArchive() {return true; }

    public String getArchiveFilePath() { return archiveFilePath; }

    /**
     * Matches the exact zip entry name, not the shown file name.
     */
    public boolean containsEntry(String entry) {
        for (Iterator<ArchiveEntryInfo> it = data.iterator(); it.hasNext(); ) {
            ArchiveProtectedFileModel.ArchiveEntryInfo entryInfo = it.next();
            if (entryInfo.archiveEntryName.equals(entry))
                return true;
        }
        return false;
    }

    public BaseProtectedFileModel.EntryStreamBuilder getEntryStreamBuilder() throws IOException {
        return new ArchiveEntryStreamBuilder(archiveFilePath);
    }

    public void deleteRows(int[] rows, Component c) {
        if (rows.length == 0) return;
        // Deleting every entry is refused, so this path never leaves the archive empty.
        if (rows.length == data.size()) {
			JOptionPane.showMessageDialog (c,
                    "Can't delete all entries from archive. You can delete the archive instead.", "Error",
				    JOptionPane.ERROR_MESSAGE);
            return;
		}
        
        String[] msg;
		if (rows.length > 1) {
			msg = new String[]{"Files deleted cannot be recovered!", "Delete " + rows.length + " files?"};
		} else {
            // Column 1 holds the shown name, trimmed to 30 characters: a 40-character name becomes
            // its first 27 characters plus "...".
            String fileName = (String)getValueAt(rows[0], 1);
            int max = 30;
            if(fileName.length() > max)
                fileName = fileName.substring(0, max - 3) + "...";
			msg = new String[]{"Files deleted cannot be recovered!", "Delete " + fileName + " from the archive?"};
		}
        int rep = JOptionPane.showConfirmDialog (c, msg, "Confirm delete", 
												 JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (rep != JOptionPane.YES_OPTION) return;
        
        // Rows are turned into entry names first, because row indexes no longer match once rows
        // are removed.
        HashSet<String> entriesToDelete = new HashSet<String>();
        for (int row : rows) {
            entriesToDelete.add(data.elementAt(row).archiveEntryName);
        }
        
        UpdateArchive arch = new UpdateArchive(Main.mainWnd, archiveFilePath, entriesToDelete, null);
		
		if (arch.wasOk()) {
		    // Removes each row whose entry name is in the set, then refreshes the table.
		    for (Iterator<ArchiveEntryInfo> it = data.listIterator(); it.hasNext(); ) {
	            ArchiveProtectedFileModel.ArchiveEntryInfo entryInfo = it.next();
		        if (entriesToDelete.contains(entryInfo.archiveEntryName))
		            it.remove();
		    }
		    fireTableDataChanged();
		}
    }

}
