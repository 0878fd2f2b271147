package net.calmera.cipher;

public class ARCFour {

	// Encryption

    public static byte[] encrypt(byte[] data, byte[] key) {
        return process(data,key,false);
    }

	// Decryption
    public static byte[] decrypt(byte[] data, byte[] key) {
        return process(data,key,false);
    }

	// Encryption Data Over Write
    public static byte[] encryptOverWrite(byte[] data, byte[] key) {
        return process(data,key,true);
    }

    // Decryption Data Over Write
    public static byte[] decryptOverWrite(byte[] data, byte[] key) {
        return process(data,key,true);
    }

    private static byte[] process(byte[] data, byte[] key, boolean bOverWrite) {
    	byte[] state = new byte[256];
    	for (int i = 0; i < 256; i++) {
    		state[i] = (byte) i;
    	}

    	int j = 0;

    	for (int i = 0; i < 256; i++) {
            byte t = state[i];
            j = ((j + state[i] + key[i % key.length]) % 256) & 0xff;
            state[i] = state[j];
            state[j] = t;
        }

        int imod = 0;
        int jmod = 0;

        byte[] result;
        if (bOverWrite) {
        	result = data;
        }
        else {
        	result = new byte[data.length];
        }

        for (int p = 0; p < data.length; p++) {
            imod = (imod + 1) % 256; imod = (imod & 0xff);
            jmod = (jmod + state[imod]) % 256; jmod = (jmod & 0xff);

            byte t = state[imod];
            state[imod] = state[jmod];
            state[jmod] = t;

            int k = ((state[imod] + state[jmod]) % 256); k = (k & 0xff);

            result[p] = (byte) (data[p] ^ state[k]);
        }

        return result;

	}
}
