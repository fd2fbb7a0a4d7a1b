/*
 * Holds start-up state and runs the start-up steps: picking the program variant's home directory,
 * first-run detection, the BouncyCastle provider, the native library, the license check and
 * keystore setup. init expects PROGRAM_TYPE and the directories to be set already, since
 * checkTypeAndFirstRun reads PROGRAM_FILES_DIR and CheckLicense reads PROGRAM_TYPE and the
 * firstRun flag it sets. Any failure in init shows a message dialog and ends the process with its
 * own exit code. The static fields act as shared state for the rest of the program.
 */
package com.pelvelia.start;

import com.pelvelia.Version;
import com.pelvelia.keystore.PGPKeyStore;
import com.pelvelia.keystore.PGPKeyStoreException;
import com.pelvelia.register.CheckLicense;
import com.pelvelia.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Boot
{

    public static boolean isRegistered = false;

    /**
     * Defines the program variant that is running.
     */
    public enum ProgramType {NOT_SET, CLS, FAOPGP, FAOPGP_READER, FAOPGP_LITE} ;

    /**
     * Anything but CLS, NOT_SET included, makes setupDirs use the faopen directory and create the
     * log files.
     */
    public static ProgramType PROGRAM_TYPE = ProgramType.NOT_SET;

   public static Provider securityProvider;

    public static File PROGRAM_FILES_DIR;

    public static File HOME_DIR ;

    /**
     * Set when the program runs for the first time on this installation.
     */
    public static boolean firstRun = false;

    /**
     * Set by init from CheckLicense.checkLicense.
     */
    public static String title;

    /**
     * CheckLicense resolves both names against Native.getLD().
     */
    public static String LICENSE_FILENAME = "info2.ser";
   
    public static String INSTANCE_FILENAME  = "instance.ser";

    public static boolean isFreeVersion()
    {
        return PROGRAM_TYPE == ProgramType.FAOPGP_READER
                                || PROGRAM_TYPE == ProgramType.FAOPGP_LITE;
    }

    public static void setupUI()
    {
        //  System L&F
        try
        {
             UIManager.setLookAndFeel(
                 UIManager.getSystemLookAndFeelClassName());
             // The fixed tree row height of Windows; other look and feels size rows
             // one by one (0), which the trees' code does not expect.
             UIManager.put("Tree.rowHeight", 16);
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
    }

    /**
     * The first line of kslocation.txt in the working directory wins if it names an existing
     * directory; otherwise, e.g. with suffix "/.pelvelia/cls/", the result is that path under
     * user.home.
     */
    public static File getHomeDir(String defaultHomeDirSuffix)
    {
        try
        {
            File ksLocationFile = new File("kslocation.txt");
            if (ksLocationFile.exists())
            {
                BufferedReader br = new BufferedReader(
                                        new FileReader(ksLocationFile));
                String locDir = br.readLine();
                br.close();
                if (locDir != null)
                {
                    File fdir = new File(locDir);
                    if (fdir.exists())
                        return fdir;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return new File(System.getProperty("user.home"),
                                           defaultHomeDirSuffix);
    }

    /**
    * Creates the directories where Pelvelia will store keystore files
    * and other files. This involves finding out the user's <code>home</code>
    * directory, and then creating the directory where Pelvelia stores
    * its files if it doesn't exist already.
    *
    * If another home directory has been specified in a file in the current
    * directory, then it is used instead.
    */
    public static void setupDirs()
    {

        HOME_DIR = getHomeDir((PROGRAM_TYPE == ProgramType.CLS)
                    ? "/.pelvelia/cls/"
                    : "/.pelvelia/faopen/");
        PROGRAM_FILES_DIR = new File(HOME_DIR, "/program/");
        if (!HOME_DIR.exists()) // Make sure the dir. is created.
            HOME_DIR.mkdirs();
        if (!PROGRAM_FILES_DIR.exists())
            PROGRAM_FILES_DIR.mkdirs();
        // Non-CLS variants get a log directory; world_cert.gif and Zoom24.gif are copied only when
        // missing, while log.jpg is overwritten on every call.
        if (PROGRAM_TYPE != ProgramType.CLS)
        {
            File log = new File(HOME_DIR, "/log/");
            if (!log.exists())
                log.mkdir();
            ClassLoader cl = Boot.class.getClassLoader();
            try
            {
                File file = new File(log, "world_cert.gif");
                if (!file.exists())
                {
                    InputStream in = cl
                            .getResourceAsStream("images/world_cert.gif");
                    copy(in, new FileOutputStream(file));
                }

                file = new File(log, "Zoom24.gif");
                if (!file.exists())
                {
                    copy(cl.getResourceAsStream("images/Zoom24.gif"),
                            new FileOutputStream(file));
                }

                file = new File(log, "log.jpg");
                copy(cl.getResourceAsStream("images/log.jpg"),
                        new FileOutputStream(file));

            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Closes both streams at the end, including the ones passed in, because closing a buffered
     * wrapper closes the stream it wraps.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        BufferedInputStream bIn = null;
        BufferedOutputStream bOut = null;

        try
        {

            bIn = new BufferedInputStream(in, 4096);

            bOut = new BufferedOutputStream(out, 4096);

            byte[] buf = new byte[4096];

            int read;

            while ((read = bIn.read(buf)) != -1)
            {

                bOut.write(buf, 0, read);

            }

        } finally
        {

            if (bIn != null)
            {

                bIn.close();

            }

            if (bOut != null)
            {

                bOut.close();

            }

        }

    }
    /**
    * Registers the security provider, loads the native library, checks
    * the license and initializes the keystore.
    */
    public static void init(File ksFile, String password)
       throws PGPKeyStoreException
    {

        // The provider instance comes from getSecurityProvider, so repeated calls reuse the same
        // object.
        Security.addProvider(Boot.getSecurityProvider());
        try
        {
            // Each variant loads its own native library; Native's methods need it, so failure ends
            // the process with -1.
            if (PROGRAM_TYPE == ProgramType.CLS)
            {
                System.loadLibrary("CLSUtils");
            }
            else
            {
                System.loadLibrary("FAPGPUtils");
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            JOptionPane.showMessageDialog(
               null, "Failed to start " + Version.NAME
                    + ". Error: " + e.getMessage(),
               "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
        try
        {
            // Has to run before checkLicense, which reads the firstRun flag set here.
            checkTypeAndFirstRun();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,
                   "Failed to setup " +  Version.NAME + " environment.",
                  "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(-10);
        }
        try
        {
            // A null title means unreadable or tampered license data and exits with 0; an
            // IllegalStateException exits with -1.
            if ((title = CheckLicense.checkLicense()) == null)
            { // Failure
                JOptionPane.showMessageDialog(null,
                       "Failed to check license information.",
                        Version.NAME,
                        JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        }
        catch(IllegalStateException e)
        {
            JOptionPane.showMessageDialog(null,
                       "Failed to read " + Version.NAME + " settings files.",
                        Version.NAME,
                        JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }

        // Reached only after the license check returned a title.
        PGPKeyStore.initialize(ksFile, password);
        
    }


    /**
    * Checks whether this is the first run of the program on this
    * installation and, if so, registers a new installation id in the
    * global first-run file.
    *
    * @throws Exception
    */
    private static void checkTypeAndFirstRun() throws Exception
    {
        // firstrun3.ser in the working directory must exist or init exits; it holds a Hashtable of
        // installation ids, while the copy in PROGRAM_FILES_DIR holds this install's id.
        File fMain = new File("firstrun3.ser");
        if (!fMain.exists()) throw new Exception();
        File f = new File(PROGRAM_FILES_DIR, "firstrun3.ser");
        if (!f.exists())
        {
            firstRun = true;
        }
        else
        {
            ObjectInputStream objInLocal =
                new ObjectInputStream(new FileInputStream(f));

            String sId = (String) objInLocal.readObject();
            objInLocal.close();
            ObjectInputStream objInGlobal =
                new ObjectInputStream(new FileInputStream(fMain));
            Hashtable h = (Hashtable) objInGlobal.readObject();
            objInGlobal.close();
            // An id missing from the global table also counts as a first run, e.g. when the local
            // file came from another installation.
            if (!h.containsKey(sId))
            { // Hasn't been run on this computer.
                firstRun = true;
            }
        }
        if (firstRun)
        {
            SecureRandom sr = Utils.getSecureRandom();
            StringBuilder sb = new StringBuilder(128);
            // The new id is 128 random lowercase letters, each from 'a' + 0..25.
            for (int i = 0; i < 128; i++)
            {
                sb.append((char)('a'
                     + sr.nextInt(26)));
            }
            String sId = sb.toString();
            ObjectOutputStream objOut =
                new ObjectOutputStream(new FileOutputStream(f));
            objOut.writeObject(sId);
            objOut.close();
            ObjectInputStream objIn =
                new ObjectInputStream(new FileInputStream(fMain));
            Hashtable ht = (Hashtable) objIn.readObject();
            objIn.close();
            // A stored null object is replaced by an empty table before the new id is added.
            if (ht == null)
            {
                ht = new Hashtable();
            }
            ht.put(sId, sId);
            objOut =
                new ObjectOutputStream(new FileOutputStream(fMain));
            objOut.writeObject(ht);
            objOut.close();
        }
    }

    /**
     * Creates the BouncyCastle provider on first call and returns that same instance afterwards.
     */
    public static Provider getSecurityProvider()
    {
        if (securityProvider == null)
            securityProvider = new BouncyCastleProvider();
        return securityProvider;
    }

}
