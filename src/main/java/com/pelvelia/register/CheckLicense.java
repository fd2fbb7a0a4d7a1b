/*
 * Creates, reads and checks an encrypted license file in the Native.getLD() directory, and from it
 * works out the main window title and whether a trial dialog appears. generateLicense serializes
 * the license fields with an MD5 digest over username, password and the file's creation time, then
 * encrypts the whole stream with SecureBuffer keyed by the static password field. checkLicense
 * decrypts that file, recomputes the digest, rewrites the file to refresh its last-access date and
 * sets the shared static licenseType. checkLicense reads Boot.PROGRAM_TYPE and Boot.firstRun, so
 * those must be set before it runs. setSerialNumber and getSerialNumber write and read an
 * encrypted per-install string bound to the instance file's creation time.
 */
package com.pelvelia.register;

import com.pelvelia.Version;
import com.pelvelia.register.ui.DemoBox;
import com.pelvelia.start.Boot;
import com.pelvelia.util.ArrayTools;
import com.pelvelia.util.FileTime;
import com.pelvelia.util.Native;
import com.pelvelia.util.SecureBuffer;
import com.pelvelia.util.SecureBufferException;
import com.pelvelia.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Observable;
import java.util.Vector;

public class CheckLicense extends Observable
{

    /**
     * License type codes stored in the license file; LT_TRIAL_CLS_EXTENDED and LT_CLS_DAYS make
     * checkLicense show the day-limited dialog using the stored day count.
     */
    public static final int LT_TRIAL15 = 1;

    public static final int LT_TRIAL_CLS_EXTENDED = 2;

    public static final int LT_CLS_DAYS = 4;

    public static final int LT_FULL = 3;



    /**
     * Pairs one of the result codes below with a message for the user; as a non-static inner
     * class, creating one needs a CheckLicense instance.
     */
    public class Response
    {
        public static final int NETWORK_ERROR = 0;
        public static final int LICENSE_OK = 1;
        public static final int BAD_PASSWORD = 2;
        public static final int INVALID_USERNAME = 3;
        public static final int NO_MORE_LICENSES = 4;
        public static final int INTERNAL_ERROR = 5;
        public static final int TIMEOUT = 6;
        public static final int CANCELLED = 7;

        /**
        * One of the defined response constants.
        */
        private int result;

        private String message;

        /**
        * Constructor.
        *
        * @param result the response result constant
        * @param message the message that is sent back to the user
        */
        public Response(int result, String message)
        {
            this.result = result;
            this.message = message;
        }

        /**
         * Returns the result of the response.
         *
         * @return result of the response
         */
        public int getResult()
        {
            return result;
        }

        /**
         * Returns the message of the response.
         *
         * @return message of the response
         */
        public String getMessage()
        {
            return this.message;
        }
    }

    /**
     * Filled in by checkLicense from the decrypted license file and stays 0 until then.
     */
    public static int licenseType;

    /**
     * Key for SecureBuffer, used for both the license file and the instance file; a file encrypted
     * under a different key fails decryption, and checkLicense then returns null.
     */
    public static String password = "d4703f297aedf447c7dd85db46a3d075";

    /**
     * Field order written here must match the reads in checkLicense exactly: boolean, username,
     * password, FileTime, license type, day count, digest, last-access Date.
     */
    public static void generateLicense(
        boolean registrable,
        String username,
        String password,
        int licenseType,
        int nDays)
        throws IOException
    {

        ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
        ObjectOutputStream oo = new ObjectOutputStream(bout);
        // We use a Message digest to hash our info.
        MessageDigest md;
        try
        {
            // A missing MD5 algorithm is reported as a bare IOException, like every other failure
            // here.
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException();
        }

        File regFile = new File(Native.getLD(), Boot.LICENSE_FILENAME);
        // Opening and closing the stream makes sure the file exists, and leaves it empty, before
        // its creation time is read.
        FileOutputStream fout = new FileOutputStream(regFile);
        fout.close();

        // The creation time of the freshly written file is part of the digest.
        FileTime gc = Native.getFileCreationTime(regFile.toString());
        if (gc == null)
            throw new IOException();
        // The creation-time bytes enter the digest, so the digest holds only while the file keeps
        // the creation time it had when written.
        byte [] b = gc.getTime();

        md.update(username.getBytes());
        md.update(password.getBytes());
        md.update(b);

        oo.writeBoolean(registrable);
        // Write the user's name
        oo.writeObject(username);
        // Store the password too.
        oo.writeObject(password);
        // Write the file creation date.
        oo.writeObject(gc);
        oo.writeInt(licenseType);
        oo.writeInt(nDays);
        // Write the digest that we will check the file with.
        byte [] d = md.digest();

        oo.writeObject(d);

        // The current time is stored as last access; checkLicense compares the clock against it on
        // the next start.
        Date now = new Date();
        oo.writeObject(now);


        bout.close();
        // The entire serialized stream, digest included, is encrypted as one block.
        b = bout.toByteArray();
        try
        {
            SecureBuffer sb = new SecureBuffer(CheckLicense.password);
            b = sb.encrypt(b);
        }
        catch (SecureBufferException e)
        {
            throw new IOException();
        }
        // RandomAccessFile writes from offset 0 without truncating; the file was emptied above, so
        // no old bytes remain after the new data.
        RandomAccessFile rout = new RandomAccessFile(regFile, "rw");
        rout.write(b);
        rout.close();
  }

    /**
     * Returns the title, or null when the file is missing a creation time, is read short, fails
     * decryption or deserialization, or its digest doesn't match. IllegalStateException escapes
     * only from the first-run write and a missing MD5 algorithm.
     */
    public static String checkLicense()
            throws IllegalStateException
    {
        String title = Version.NAME;
        boolean registrable = false;
        boolean bShowDemoBox = false;
        int demoDays = 15;
        int generateLicenseType = LT_FULL;

        // CLS and FAOPGP run as trials: 15 days, registrable, demo box shown, and a new license
        // gets LT_TRIAL15; other variants keep a full license with no box.
        switch (Boot.PROGRAM_TYPE)
        {
        case CLS:
        case FAOPGP:
            {
                demoDays = 15;
                title = Version.NAME + " Limited License" + " - "+ Version.NUMBER;
                registrable = true;
                bShowDemoBox = true;
                generateLicenseType = LT_TRIAL15;
                break;
            }
        default:
            {
            }
        }


        // On a first run with an empty license file, an unregistered license with "unknown"
        // credentials and 0 days is written, followed by a new serial number.
        if (Boot.firstRun)
        { // The very first run of the program: create the registration file
          // if it is still empty.

            try
            {
                File regFile = new File(Native.getLD(), Boot.LICENSE_FILENAME);
                if (regFile.length() == 0)
                {
                    generateLicense(registrable, "unknown", "unknown", generateLicenseType, 0); 
                    setSerialNumber();
                }
            }
            catch (IOException e)
            {
                throw new IllegalStateException();
            }
          }
        File regFile ;
        FileTime crt;
        boolean bValidTime = true;
        regFile = new File(Native.getLD(), Boot.LICENSE_FILENAME);
        String sRegFile = regFile.toString();
        File fr;
        byte [] enc;
        String username;
        String password;
        FileTime gc;
        int licenseDays;
        try
        {
            // crt is checked only for null; the digest below uses the stored creation time.
            crt = Native.getFileCreationTime(sRegFile);
            if (crt == null)
                return null;
            fr = new File(sRegFile);
            // The whole file is read in a single call; a short read returns null.
            enc = new byte[(int)fr.length()];
            FileInputStream fin = new FileInputStream(regFile);
            int nRead = fin.read(enc);
            if (nRead != enc.length)
                return null;
            fin.close();
            SecureBuffer sb = new SecureBuffer(CheckLicense.password);
            ByteArrayInputStream bIn = new ByteArrayInputStream(
                                                sb.decrypt(enc));
            ObjectInputStream inObj = new ObjectInputStream(bIn);
            registrable = inObj.readBoolean();
            username = (String) inObj.readObject();
            password = (String) inObj.readObject();
            gc = (FileTime) inObj.readObject();
            licenseType = inObj.readInt();
            licenseDays = inObj.readInt();
            byte [] origDigest = (byte[]) inObj.readObject();
            Date lastAccess = (Date) inObj.readObject();
            // Example: a last access stored at 10:00 and a clock now at 09:00 sets bValidTime to
            // false, which is passed to DemoBox and stops the rewrite below.
            if (registrable || licenseType == LT_TRIAL_CLS_EXTENDED)
            {
                Date now = new Date();
                if (now.getTime() < lastAccess.getTime()) // Clock turned back!
                    bValidTime = false;
            }
            // Now, create a message digest of the data.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(username.getBytes());
            md.update(password.getBytes());
            md.update(gc.getTime());
            // Digest recomputed from the decrypted fields; any changed username, password or
            // stored time makes the comparison fail.
            byte [] crtDigest = md.digest();
            if(! ArrayTools.equals(crtDigest, origDigest))
            {
                return null;
            }
            try
            {
                // Rewriting with the same fields moves the stored last-access date to now; skipped
                // when the clock went back, so the later date is kept.
                if ((registrable || licenseType == LT_TRIAL_CLS_EXTENDED) &&
                                                     bValidTime)
                {
                    generateLicense(registrable, username, password,
                                                 licenseType, licenseDays);
                }
            }
            catch (IOException e)
            {
                // This throw is still inside the outer try, so the catch(Exception) below turns it
                // into a null return.
                throw new IllegalStateException();
            }
        }
        catch (NoSuchAlgorithmException e)
        {                
            throw new IllegalStateException();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    
        // "unknown" for both credentials marks an unregistered install; only variants with
        // bShowDemoBox then get a DemoBox.
        if (username.equals("unknown") && password.equals("unknown"))
        { // This is for non-registered people
            if (bShowDemoBox)
            {
                Date d = new Date();
                int month = gc.getMonth(); // Java counts months 0-11, so we
                                           //have to adjust other.
                month --;
                // Example: a FileTime month of 3 becomes Calendar month 2 (March) after the
                // decrement.
                GregorianCalendar gct = new GregorianCalendar(gc.getYear(),
                                                    month, gc.getDay(),
                                                    gc.getHour(),
                                                    gc.getMinute(),
                                                    gc.getSecond());
                // DemoBox gets the milliseconds elapsed since the license file's stored creation
                // time and supplies the title.
                DemoBox db = new DemoBox(null, demoDays,
                                         d.getTime() - gct.getTime().getTime(),
                                         registrable, bValidTime, licenseType);

                title = db.getMainTitle();
            }
        }
        else
        {
            // Only day-limited license types use the stored day count; a count of 0 falls through
            // to the plain title.
            int nForceRegisterDlg = 0;
            if (licenseType == LT_TRIAL_CLS_EXTENDED ||
                        licenseType == LT_CLS_DAYS)
                nForceRegisterDlg =  licenseDays;
          if (nForceRegisterDlg != 0)
          {
                Date d = new Date();
                int month = gc.getMonth(); // Java counts months 0-11, so we
                                           //have to adjust other.
                month --;
                GregorianCalendar gct = new GregorianCalendar(gc.getYear(),
                                                    month, gc.getDay(),
                                                    gc.getHour(),
                                                    gc.getMinute(),
                                                    gc.getSecond());
                DemoBox db = new DemoBox(null, nForceRegisterDlg,
                                        d.getTime() - gct.getTime().getTime(),
                                        registrable, bValidTime, licenseType);
                title = db.getMainTitle();
          }

          else
          {
            // Registered CLS shows the bare name, the other demo variant adds the version, and
            // non-demo variants keep the title set at the start.
            if (bShowDemoBox)
            {
                if (Boot.PROGRAM_TYPE == Boot.ProgramType.CLS)
                {
                    title = Version.NAME;
                }
                else
                {
                    title =  Version.NAME + " - "+ Version.NUMBER;
                }
            }
          }
        }
        return title;
    }

    /**
     * Returns false on any failure. The instance file holds an encrypted string, e.g. two
     * addresses A and B give "A,B,<random int>" and none gives "NoAddr,<random int>", followed by
     * the file's creation time.
     */
    public static boolean setSerialNumber()
    {
        try
        {
            File sf = new File(Native.getLD(), Boot.INSTANCE_FILENAME);
            // An empty file is created first so its creation time exists; the second stream then
            // overwrites it with the real content.
            FileOutputStream fout = new FileOutputStream(sf);
            fout.close();
            FileTime gc = Native.getFileCreationTime(sf.toString());
            if (gc == null)
                return false;
            ObjectOutputStream objOut =
                new ObjectOutputStream(new FileOutputStream(sf));

            SecureRandom sr = Utils.getSecureRandom();

            Vector haddrs = new Vector();
            Native.getHAddresses(haddrs);
            String addrList = "";
            int n = haddrs.size();
            if (n > 0)
            {
                for (Iterator it = haddrs.iterator(); it.hasNext();)
                {
                    addrList += it.next().toString();
                    addrList += ",";
                }
                addrList += sr.nextInt();
            }
            else
            {
                addrList += "NoAddr,"  + sr.nextInt();
            }

            // No local variable shadows it here, so this is the static key.
            SecureBuffer sb = new SecureBuffer(password);

            objOut.writeObject(sb.encrypt(addrList.getBytes()));
            objOut.writeObject(gc);
            objOut.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns the encrypted bytes only when the stored FileTime equals the file's current creation
     * time; a missing or unreadable file gives null.
     */
    public static byte [] getSerialNumber()
    {
        try
        {
            File sf = new File(Native.getLD(), Boot.INSTANCE_FILENAME);

        ObjectInputStream objIn =
                new ObjectInputStream(new FileInputStream(sf));

            byte [] b = (byte[]) objIn.readObject();
             FileTime gc = (FileTime) objIn.readObject();
            objIn.close();
            FileTime crt = Native.getFileCreationTime(sf.toString());
            if (crt.equals(gc))
                return b;
            else
                return null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Each byte becomes two lowercase hex characters, so the result is twice as long; values below
     * 0x10 are padded, e.g. 0x0a gives '0','a'.
     */
    public static byte [] hexEncode(byte [] buf)
    {
        int nLen = buf.length;
        byte [] ret = new byte[nLen * 2];
        int j = 0;
        for (int i = 0; i < nLen; i++)
        {
            // Careful with those signed bytes , there..
            int n = Utils.unsignedByteToInt(buf[i]);
            if (n < 0x10)
            {
                ret[j++] = (byte)'0';
                ret[j++] = (byte) Integer.toHexString(n).charAt(0);
            }
            else
            {
                String s = Integer.toHexString(n);
                ret[j++] = (byte)s.charAt(0);
                ret[j++] = (byte)s.charAt(1);
            }
        }
        return ret;
    }

    /**
     * Input is lowercased first; an odd trailing character is dropped, e.g. "3F" gives the single
     * byte 0x3f.
     */
    public static byte [] hexDecode(String buf)
    {
        buf = buf.toLowerCase();
        int nLen = buf.length() / 2;
        byte [] ret = new byte[nLen];
        int j = 0;
        for (int i = 0; i < nLen; i++)
        {
            int n = hexCharToByte(buf.charAt(j++)) << 4;
            n |= hexCharToByte(buf.charAt(j++));
            ret[i]  = (byte)n;
        }
        return ret;
    }

    /**
     * Characters from 'a' upward map to 10 and above, all others by subtracting '0'; the input is
     * not checked to be hex.
     */
    private static byte hexCharToByte(char c)
    {
        if (c >= 'a')
            return (byte)((byte)(c - 'a') + 10);
        else
            return (byte)(c - '0');
    }


}
