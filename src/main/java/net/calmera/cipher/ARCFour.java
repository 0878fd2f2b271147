package net.calmera.cipher;

public class ARCFour {

	// Encryption

    public static byte[] encrypt(byte[] D, byte[] key) {
        return process(D,key,false);
    }

	// Decryption
    public static byte[] decrypt(byte[] D, byte[] key) {
        return process(D,key,false);
    }

	// Encryption Data Over Write
    public static byte[] encryptOverWrite(byte[] D, byte[] key) {
        return process(D,key,true);
    }

    // Decryption Data Over Write
    public static byte[] decryptOverWrite(byte[] D, byte[] key) {
        return process(D,key,true);
    }

    private static byte[] process(byte[] D, byte[] key, boolean bOver) {
    	byte[] Q = new byte[256];
    	for (int i = 0; i < 256; i++) {
    		Q[i] = (byte) i;
    	}

    	int j = 0;
    	int temp = 0;

    	for (int i = 0; i < 256; i++) {
            temp = (j + Q[i] + key[i % key.length]) % 256;
            byte t = Q[i];
            j = temp & 0xff;
            Q[i] = Q[j];
            Q[j] = t;
        }

        int imod = 0;
        int jmod = 0;

        byte[] R;
        if (bOver) {
        	R = D;
        }
        else {
        	R = new byte[D.length];
        }

        for (int p = 0; p < D.length; p++) {
            imod = (imod + 1) % 256; imod = (imod & 0xff);
            jmod = (jmod + Q[imod]) % 256; jmod = (jmod & 0xff);

            byte t = Q[imod];
            Q[imod] = Q[jmod];
            Q[jmod] = t;

            int k = ((Q[imod] + Q[jmod]) % 256); k = (k & 0xff);

            R[p] = (byte) (D[p] ^ Q[k]);
        }

        return R;

	}
}
