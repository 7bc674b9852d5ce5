package com.velnero.calendar;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HEc {

//Encrypts and decrypts text fields with AES/CBC; a different key is used for each direction

	private String                    iv = "fYABHeDcR45DeeT9";
    private String 		      eck = "ENC_KEY_PLACEHOLDER_0000";
    private String		      dck = "DEC_KEY_PLACEHOLDER_0000";
    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private SecretKeySpec dec_keyspec;
    private Cipher cipher;

    public HEc(){
        ivspec = new IvParameterSpec(iv.getBytes());
        keyspec = new SecretKeySpec(eck.getBytes(), "AES");
        dec_keyspec = new SecretKeySpec(dck.getBytes(), "AES");

        try {
        	// With NoPadding, doFinal accepts only input whose length is a multiple of 16 bytes,
        	// which ec arranges through padString. If getInstance fails, cipher stays null, and ec
        	// and dc then throw inside their try blocks and return "<null>".
        	cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public String ec( String text ) {
        if( text == null || text.length() == 0 )
        	{
        		//nothing to encrypt, return the "<null>" marker
        		return "<null>";
        	}

        String encrypted = "<null>";

        try {
            // The one cipher instance is shared with dc, which leaves it in decrypt mode, so it is
            // re-initialised on every call.
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            // Padding "hello" (5 chars) to 16 chars gives 16 bytes of ciphertext, which become 32
            // hex digits.
            byte[] encryptedBytes = cipher.doFinal(padString(text).getBytes());
            encrypted = bytesToHex(encryptedBytes);
        } catch (Exception e) {
            //on any error the "<null>" marker is returned
        }

        return encrypted;
    }

    public String dc( String code ) {
        if( code == null || code.length() == 0 )
        	{
        		//nothing to decrypt, return the "<null>" marker
        		return "<null>";
        	}

        String decrypted  = "<null>";

        try {
            cipher.init(Cipher.DECRYPT_MODE, dec_keyspec, ivspec);
            byte[] decryptedBytes = cipher.doFinal(hexToBytes(code));
            // The spaces that padString appended before encryption are still present in the
            // returned text.
            decrypted = new String(decryptedBytes);
        } catch (Exception e) {
            //on any error the "<null>" marker is returned
        }

        return decrypted;
    }

    private static String bytesToHex(byte[] data)
    {
        if (data==null)
        {
            return null;
        }

        int len = data.length;
        String str = "";
        for (int i=0; i<len; i++)
        {
            // The mask maps negative bytes to 0..255, and values under 16 get a leading zero so
            // every byte becomes exactly two digits, for example 0x0A becomes "0a".
            if ((data[i]&0xFF)<16)
                str = str + "0" + Integer.toHexString(data[i]&0xFF);
            else
                str = str + Integer.toHexString(data[i]&0xFF);
        }

        return str;
    }

    public static byte[] hexToBytes(String str)
    {
        if (str==null)
        {
            return null;
        }
        else if (str.length() < 2)
        {
            return null;
        }
        else
        {
            // An odd final digit is dropped, so "abc" yields the single byte 0xab. A non-hex pair
            // makes parseInt throw NumberFormatException.
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i=0; i<len; i++)
            {
                buffer[i] = (byte) Integer.parseInt(str.substring(i*2, i*2+2), 16);
            }
            return buffer;
        }
    }


    private static String padString(String source) {
  	  //pad with spaces to make the length of the string a multiple of 16
	  int x = source.length() % 16;
	  // When the length is already a multiple of 16, x is 0 and a full block of 16 spaces is
	  // added, so the result is always 1 to 16 characters longer.
	  int resulting_length = 16 - x;
    	for (int i=0; i< resulting_length ; i++) { source = source.concat( " "); }
		return source;
  }

}
