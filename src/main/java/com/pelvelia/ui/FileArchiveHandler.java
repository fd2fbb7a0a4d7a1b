/*
 * Encrypts each file of an ArchiveModel with PGPEncryptor on a background thread started by the
 * constructor. Output goes either to one file per input or into entries of a single zip archive.
 * Progress, per-file errors and a final "Finished" event reach observers as ArchiveEvents through
 * fireEvent. The Cancelable passed in is both an observer and the cancel flag polled around each
 * file. getProtectedFiles returns the vector the worker fills, so it is complete only after the
 * Finished event.
 */
package com.pelvelia.ui;

import com.pelvelia.crypto.PGPEncryptor;
import com.pelvelia.keystore.KeyRing;
import com.pelvelia.model.ArchiveModel;
import com.pelvelia.util.Cancelable;
import com.pelvelia.util.InputStreamProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Observable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileArchiveHandler extends Observable
{
	public FileArchiveHandler(Cancelable obs,ArchiveModel model,KeyRing signKey,Vector<KeyRing> encKeys,File archive,boolean bAsciiOutput,boolean bFullFilename)
	{
		bShowFullFilename = bFullFilename;
		addObserver(obs);
		this.model = model;
		this.signingKey = signKey;
		this.encKeys = encKeys;
		observer = obs;
		protectedFiles = new Vector<File>();
		this.archive = archive;
		Thread thread = new Thread(new Runner(bAsciiOutput));
		thread.start();
	}
	
	public Vector<File> getProtectedFiles()
	{
		return protectedFiles;
	}
	
	/**
	 * close does nothing, so closing the stream handed out for one entry leaves the archive open
	 * for the next; closeNow is the real close.
	 */
	private class ZipOutputStreamNoClose extends ZipOutputStream
	{
		public ZipOutputStreamNoClose(OutputStream out) 
		{
			super(out);
		}

		public void close()
		{
		}
		
		public void closeNow() throws IOException
		{
			super.close();
		}
	}
	
	private class Runner extends Thread
	{
		private boolean bAsciiOutput;
		
		public Runner(boolean bAsciiOutput)
		{
			this.bAsciiOutput = bAsciiOutput;
		}
		
		public void run()
		{
			Vector<File> files = model.getFiles();
			int tot = files.size();
			int count = 0;
			File inputFile = null,outputFile = null;
			ZipOutputStreamNoClose zout = null;
			int nPathRemove = 0;
			Options opts = Options.getOptions(ModalDialog.STANDARD_MODAL);
			
			if(archive!=null)
			{
				String commonParent;
				// After prompted names the model's common parent is "archive", the prefix of those names.
				if(opts.isProtectToSameFolder() || new File("archive").equals(model.getCommonParent()))
				{
					commonParent = model.getCommonParent().toString();
				}
				else
				{
					commonParent = opts.getProtectFolder();
				}
				if(!commonParent.endsWith(File.separator))
				{
					commonParent+=File.separator;
				}
				// Entry names are the output paths with this prefix cut off. For example,
				// commonParent "/home/u/docs" becomes "/home/u/docs/" (13 chars), so
				// "/home/u/docs/a/b.pgp" is stored as "a/b.pgp".
				nPathRemove = commonParent.length();
				try
				{
					zout = new ZipOutputStreamNoClose(new FileOutputStream(archive));
					// Deflate level 1, the fastest compression setting.
					zout.setLevel(1);
				}
				catch (FileNotFoundException e)
				{
					// If the archive cannot be created, zout stays null and the loop writes each
					// file to its own output file.
					fireEvent(new ArchiveEvent(e,e.getMessage(),archive,archive,false,0,1));
				}
			}
			for(int i=0;i<tot;i++)
			{
				inputFile = files.elementAt(i);
				outputFile = model.getOutputFile(i);
				// Cancel is checked before starting each file, so a file already in progress is
				// finished or dropped below.
				if(observer.wasCancelled())
				{
					break;
				}
				if(bShowFullFilename)
				{
					fireEvent(new ArchiveEvent(this,"Protecting file ("+(i+1)+" of "+tot+") \""+
						inputFile+"\"",outputFile,inputFile,false,tot,i));
				}
				else
				{
					fireEvent(new ArchiveEvent(this,"Protecting file ("+(i+1)+" of "+tot+") \""+
						inputFile.getName()+"\"",outputFile,inputFile,false,tot,i));
				}
				
				OutputStream out = null;
				InputStream in = null;

				try
				{
					if(zout!=null)
					{
						String crtName = outputFile.toString();
						crtName = crtName.substring(nPathRemove,crtName.length());
						ZipEntry ze = new ZipEntry(crtName);
						zout.putNextEntry(ze);
						out = zout;
					}
					else
					{
						out = new FileOutputStream(outputFile);
					}
					in = new FileInputStream(inputFile);

					PGPEncryptor pgpEncryptor = new PGPEncryptor(encKeys,signingKey,bAsciiOutput,opts.isProtectCompat(),observer);
					pgpEncryptor.process(inputFile.getName(),inputFile.length(),new Date(inputFile.lastModified()),new InputStreamProgress(observer,in),out);
					
					// Only a separate output file is closed here; the zip stream stays open for
					// the following entries.
					if(out!=zout)
					{
						try
						{
							out.close();
						}
						catch (Exception ignored) 
						{
						}
					}
					// A cancel seen after a file drops all partial output: the whole archive is
					// closed and deleted, or else just this output file, and count is not raised.
					if(observer.wasCancelled())
					{
						if(zout!=null)
						{
							zout.closeNow();
							archive.delete();
						}
						else
						{
							outputFile.delete();
						}
						break;
					}
					count++;
					if(zout!=null)
					{
						zout.closeEntry();
					}
					protectedFiles.add(outputFile);
				}
				catch(Exception e)
				{
					String msg = e.getMessage();
					
					if(msg==null)
					{
						msg = e.getClass().toString();
					}
					e.printStackTrace();
					// A failed file is reported and skipped; the loop goes on with the next one
					// and count excludes it. Its own output file is closed and removed.
					if(out!=null && out!=zout)
					{
						try
						{
							out.close();
						}
						catch (Exception ignored)
						{
						}
						outputFile.delete();
					}
					// The event carries count, the number of files done so far, not the loop
					// index.
					fireEvent(new ArchiveEvent(e,msg,outputFile,inputFile,false,tot,count));
				}
				finally
				{
					if(in!=null)
					{
						try
						{
							in.close();
						}
						catch(IOException ioe)
						{
						}
					}
				}
			}
			if(zout!=null)
			{
				try
				{
					zout.closeNow();
				}
				catch(IOException ioe)
				{
					fireEvent(new ArchiveEvent(ioe,ioe.getMessage(),archive,archive,false,tot,count));
				}
			}
			// Always sent last, also after a cancel, so the observer can close.
			fireEvent(new ArchiveEvent(this,"Finished",outputFile,inputFile,true,tot,count));
		}
	}
	
	private void fireEvent(ArchiveEvent ae)
	{
		setChanged();
		notifyObservers(ae);
	}
	
	private boolean bShowFullFilename;
	private ArchiveModel model;
	private KeyRing signingKey;
	private Vector<KeyRing> encKeys;
	private Cancelable observer;
	private File archive;
	private Vector<File> protectedFiles;
}
