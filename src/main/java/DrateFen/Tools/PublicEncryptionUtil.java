/*
 * Builds a BaseEncryption-derived cipher and an AES cipher from one init value. It exposes encrypt
 * and decrypt pairs for each. Ints are encrypted as their decimal text, so decrypting returns a
 * string such as "42". A value must be decrypted by the same cipher's method that encrypted it.
 */
package DrateFen.Tools;

public class PublicEncryptionUtil {
  @TrulyStatic("Valid static final object - not modified, only used for encrypt or dencrypt calls")
  private PublicEncryption public_encrypt;
  @TrulyStatic("Valid static final object - not modified, only used for encrypt or dencrypt calls")
  private AESEncryption public_aes_encrypt;

  public PublicEncryptionUtil(String initValue) {
    public_encrypt = new PublicEncryption(initValue);
    // The same init value is passed for both AESEncryption arguments.
    public_aes_encrypt = new AESEncryption(initValue, initValue);
  }

  public String publicEncryptValue(int value) {
    return public_encrypt.encryptString(Integer.toString(value));
  }

  public String publicAESEncryptValue(int value) {
    return public_aes_encrypt.encrypt(Integer.toString(value));
  }

  public String publicEncryptValue(String value) {
    return public_encrypt.encryptString(value);
  }

  public String publicAESEncryptValue(String value) {
    return public_aes_encrypt.encrypt(value);
  }

  public String publicDecrypt(String value) {
    return public_encrypt.decryptString(value);
  }

  public String publicAESDecrypt(String value) {
    return public_aes_encrypt.decrypt(value);
  }
}
