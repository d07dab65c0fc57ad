/*
 * Encrypts a string with two DesEncryptor instances built from different pass phrases, decrypts,
 * and prints every result to standard output to be read by eye; nothing is asserted.
 */
package com.vellanix.fo.test.client.crypto;

import com.vellanix.fo.util.crypto.DesEncryptor;

import org.junit.Test;

/**
 * 
 * Encryption using a pass phrase.
 *
 */
public class DesEncryptorTest
{
    @Test
    public void testUsingPassPhrase()
    {
        System.out.println();
        System.out.println("+----------------------------------------+");
        System.out.println("|  -- Test Using Pass Phrase Method --   |");
        System.out.println("+----------------------------------------+");
        System.out.println();

        // Appending the current time makes the plaintext differ between runs.
        String secretString="gkajgrjkage lagrlf agrelwgy; alrg larg5;lega e;!==>" + System.currentTimeMillis(); 
        String passPhrase = "My Pass Phrase1234";

        byte[] mysalt = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        int iterationCount = 19;
        

        DesEncryptor desEncrypter=new DesEncryptor(passPhrase);
        DesEncryptor desEncrypter1=new DesEncryptor(passPhrase + "123134swgrwre");

        String desEncrypted = desEncrypter.encrypt(secretString);
        String desEncrypted1 = desEncrypter1.encrypt(secretString);
        
        String desDecrypted = desEncrypter.decrypt(desEncrypted);
        // desEncrypter1 is given the ciphertext produced by desEncrypter, whose pass phrase
        // differs from its own.
        String desDecrypted1 = desEncrypter1.decrypt(desEncrypted);

        System.out.println("PBEWithMD5And DES Encryption algorithm");
        System.out.println("    Original String  : " + secretString);
        System.out.println("    Encrypted String : " + desEncrypted);
        System.out.println("    Encrypted String : " + desEncrypted1);
        System.out.println("    Decrypted String : " + desDecrypted);
        System.out.println("    Decrypted String : " + desDecrypted1);
        System.out.println();

    }    

}
