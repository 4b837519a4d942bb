/*
 * Only Cipher.Blowfish is registered here, whereas the real Cryptix provider serves many ciphers,
 * digests and other services, so any other lookup through this provider finds nothing.
 */
package cryptix.jce.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stand-in for the Cryptix JCE provider, which no registry serves. It is a provider named
 * "CryptixCrypto" with one cipher, Blowfish, that hands the work to the JDK's own Blowfish
 * (SunJCE). A CBC init without an IV, for encrypt and decrypt alike, takes an IV of zeros.
 */
public class CryptixCrypto extends Provider {

    private static final long serialVersionUID = 1L;

    public CryptixCrypto() {
        super("CryptixCrypto", "1.0", "Stand-in for the Cryptix JCE provider: Blowfish through SunJCE");
        put("Cipher.Blowfish", BlowfishCipher.class.getName());
    }

    public static class BlowfishCipher extends CipherSpi {

        private String mode = "ECB";
        private String padding = "NoPadding";
        private Cipher cipher;

        @Override
        protected void engineSetMode(String mode) {
            this.mode = mode;
        }

        @Override
        protected void engineSetPadding(String padding) {
            this.padding = padding;
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                cipher = Cipher.getInstance("Blowfish/" + mode + "/" + padding, "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (params == null && !"ECB".equalsIgnoreCase(mode)) {
                params = new IvParameterSpec(new byte[8]);
            }
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return 8;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher == null ? null : cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher == null ? null : cipher.getParameters();
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException,
                BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
