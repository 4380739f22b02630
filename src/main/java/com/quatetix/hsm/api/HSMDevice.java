/*
 * Wraps the Jsds device library behind HSMInterface for RSA, SM2, random-number, symmetric-cipher
 * and SM3 digest operations. Each public method checks its arguments and logs at SEVERE, then
 * throws SwsdsException on bad input. It then creates a fresh Jsds, delegates the call, and turns
 * a null result into a logged SwsdsException, so callers get a value or an exception. The static
 * flag isInitOk makes Jsds.init run once per class loader. The instance field digest carries SM3
 * state, so hashInit must precede hashUpdate and hashDoFinal on the same instance.
 */
package com.quatetix.hsm.api;

import com.quatetix.crypto.digests.SM3Digest;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.hsm.exception.SwsdsException;
import com.quatetix.hsm.global.GlobalData;
import com.quatetix.hsm.global.IRSAPrivateKey;
import com.quatetix.hsm.global.IRSAPublicKey;
import com.quatetix.hsm.global.RSAKeyPair;
import com.quatetix.hsm.global.SM2refCipher;
import com.quatetix.hsm.global.SM2refKeyPair;
import com.quatetix.hsm.global.SM2refPrivateKey;
import com.quatetix.hsm.global.SM2refPublicKey;
import com.quatetix.hsm.global.SM2refSignature;
import com.quatetix.hsm.sds.Jsds;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.Debug;
import com.quatetix.util.JarUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * HSM 保护层实现类
 */
public class HSMDevice implements HSMInterface
{
    /***
     * 构造函数
     */
    private HSMDevice() throws Exception
    {
        // Every construction goes through init, but because isInitOk is static only the first
        // successful construction actually calls Jsds.init; later instances skip it.
        init();
    }

    /**
     * <pre>
     * 获取HSMDevice实例方法
     * </pre>
     * 
     * @throws Exception
     */
    public static HSMDevice getInstance() throws Exception
    {
        // Returns a new object on every call with no caching, so each caller gets its own digest
        // field and hash sequences on different instances do not interfere.
        return new HSMDevice();
    }

    /**
     * Starts true and is not reassigned in this class, so the `if (!isInit)` guards in the public
     * methods do not call init; initialization happens in the constructor.
     */
    private static boolean isInit = true;

    /**
     * Every failure path in this class writes a SEVERE record to this shared logger before
     * throwing the matching SwsdsException.
     */
    private Logger log = GlobalData.log;

    /**
     * <pre>
     * 获取指定索引中RSA密钥对公钥
     * </pre>
     * 
     * @param keyIndex
     *            索引
     * @param keyType
     *            密钥类型
     */
    public IRSAPublicKey getRSAPublicKey(int keyIndex, int keyType)
            throws Exception
    {
        if (!isInit)
        {
            init();
        }
        // Only 1 and 2 are accepted here; 1 maps to GlobalData.SGD_RSA_ENC below, and 2 keeps the
        // default GlobalData.SGD_RSA_SIGN.
        if (keyType != 1 && keyType != 2)
        {
            log.log(Level.SEVERE, "keyType 参数错误");
            throw new SwsdsException("keyType 参数错误");
        }
        int keyUsage = GlobalData.SGD_RSA_SIGN;
        if (keyType == 1)
        {
            keyUsage = GlobalData.SGD_RSA_ENC;
        }
        // A new Jsds is created per call; this class keeps no Jsds instance between operations.
        Jsds jsds = new Jsds();
        IRSAPublicKey pubKey = jsds.exportPublicKey_RSA(keyIndex, keyUsage);
        // Jsds reports an export failure as null; converting it to an exception means
        // rsaPublicKeyOperation can use the result without a null check.
        if (pubKey == null)
        {
            log.log(Level.SEVERE, "exportPublicKey_RSA faild");
            throw new SwsdsException("exportPublicKey_RSA faild");
        }
        return pubKey;
    }

    /**
     * <pre>
     * 内部RSA密钥私钥运算
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param keyType
     *            密钥类型
     * @param dataInput
     *            加密数据
     */
    public byte[] rsaPrivateKeyOperation(int keyIndex, int keyType,
            byte[] dataInput) throws Exception
    {
        if (!isInit)
        {
            init();
        }
        if (keyType != 1 && keyType != 2)
        {
            log.log(Level.SEVERE, "keyType 参数错误");
            throw new SwsdsException("keyType 参数错误");
        }
        // Rejects null and arrays of length 0 or 1. The public-key variants reject only null and
        // empty input, so a one-byte array fails here but passes their first check.
        if (dataInput == null || dataInput.length <= 1)
        {
            log.log(Level.SEVERE, "inData 参数错误");
            throw new SwsdsException("inData 参数错误");
        }
        Jsds jsds = new Jsds();
        // Private-key access for keyIndex is requested with the bytes of
        // GlobalData.DEFAULT_SKAC_PASSWORD, encoded with the platform default charset. A false
        // result aborts before any private-key operation is attempted.
        boolean result = jsds.getPrivateKeyAccessRight(keyIndex,
                GlobalData.DEFAULT_SKAC_PASSWORD.getBytes());
        if (result == false)
        {
            log.log(Level.SEVERE, "getPrivateKeyAccessRight faild");
            throw new SwsdsException("getPrivateKeyAccessRight faild");
        }
        int keyUsage = GlobalData.SGD_RSA_SIGN;
        if (keyType == 1)
        {
            keyUsage = GlobalData.SGD_RSA_ENC;
        }
        // Only the index and usage cross to the device; the private key itself is never returned
        // to Java.
        byte[] outData = jsds.internalPrivateKeyOperation_RSA(keyIndex,
                keyUsage, dataInput);
        if (outData == null)
        {
            log.log(Level.SEVERE, "internalPrivateKeyOperation_RSA faild");
            throw new SwsdsException("internalPrivateKeyOperation_RSA faild");
        }
        return outData;
    }

    /**
     * <pre>
     * 内部RSA密钥公钥运算
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param keyType
     *            密钥类型
     * @param dataInput
     *            加密数据
     */
    public byte[] rsaPublicKeyOperation(int keyIndex, int keyType,
            byte[] dataInput) throws Exception
    {
        if (!isInit)
        {
            init();
        }
        if (keyType != 1 && keyType != 2)
        {
            log.log(Level.SEVERE, "keyType 参数错误");
            throw new SwsdsException("keyType 参数错误");
        }
        if (dataInput == null || dataInput.length <= 0)
        {
            log.log(Level.SEVERE, "inData 参数错误");
            throw new SwsdsException("inData 参数错误");
        }
        Jsds jsds = new Jsds();
        // Reuses getRSAPublicKey with the same index and type, so an export failure surfaces as
        // that method's exception. The key is used only to derive the expected input length.
        IRSAPublicKey publicKey = getRSAPublicKey(keyIndex, keyType);
        // bits >> 3 converts the modulus size to bytes, for example 2048 >> 3 = 256, so the input
        // must be exactly 256 bytes. Both shorter and longer arrays are rejected, and no padding
        // is added here.
        if (publicKey.getBits() >> 3 != dataInput.length)
        {
            log.log(Level.SEVERE, "dataInput 参数错误");
            throw new SwsdsException("dataInput 参数错误");
        }
        int keyUsage = GlobalData.SGD_RSA_SIGN;
        if (keyType == 1)
        {
            keyUsage = GlobalData.SGD_RSA_ENC;
        }
        // The device performs the operation with its stored public key; the key fetched above only
        // served the length check.
        byte[] outData = jsds.internalPublicKeyOperation_RSA(keyIndex,
                keyUsage, dataInput);
        if (outData == null)
        {
            log.log(Level.SEVERE, "internalPublicKeyOperation_RSA faild");
            throw new SwsdsException("internalPublicKeyOperation_RSA faild");
        }
        return outData;
    }

    /**
     * <pre>
     * 外部RSA密钥公钥运算
     * </pre>
     * 
     * @param pubKey
     *            公钥
     * @param dataInput
     *            加密数据
     */
    public byte[] rsaPublicKeyOperation(IRSAPublicKey pubKey, byte[] dataInput)
            throws Exception
    {
        // Unlike the index-based variant, keyType is not involved; the caller's key object alone
        // decides the operation.
        if (!isInit)
        {
            init();
        }
        if (dataInput == null || dataInput.length <= 0)
        {
            log.log(Level.SEVERE, "dataInput 参数错误");
            throw new SwsdsException("dataInput 参数错误");
        }
        // The caller's key drives the same exact-length rule; a 1024-bit key needs 128 input
        // bytes. A null pubKey fails here with a NullPointerException before Jsds is reached.
        if (pubKey.getBits() >> 3 != dataInput.length)
        {
            log.log(Level.SEVERE, "dataInput 参数错误");
            throw new SwsdsException("dataInput 参数错误");
        }
        Jsds jsds = new Jsds();
        byte[] outData = jsds.externalPublicKeyOperation_RSA(pubKey, dataInput);
        if (outData == null)
        {
            log.log(Level.SEVERE, "externalPublicKeyOperation_RSA failed");
            throw new SwsdsException("externalPublicKeyOperation_RSA failed");
        }
        return outData;
    }

    /**
     * <pre>
     * 外部RSA密钥私钥运算
     * </pre>
     * 
     * @param privateKey
     *            私钥
     * @param dataInput
     *            加密数据
     */
    public byte[] rsaPrivateKeyOperation(IRSAPrivateKey privateKey,
            byte[] dataInput) throws Exception
    {
        if (!isInit)
        {
            init();
        }
        if (dataInput == null || dataInput.length <= 0)
        {
            log.log(Level.SEVERE, "dataInput 参数错误");
            throw new SwsdsException("cipher 参数错误");
        }
        // No private-key access right is requested in this variant, since the key material comes
        // from the caller rather than a device index.
        if (privateKey.getBits() >> 3 != dataInput.length)
        {
            log.log(Level.SEVERE, "cipher "); // ex. bytes should be 128 if it
                                              // is 1024 bits
            throw new SwsdsException("cipher 参数错误");
        }
        Jsds jsds = new Jsds();

        byte[] outData = jsds.externalPrivateKeyOperation_RSA(privateKey,
                dataInput);
        if (outData == null)
        {
            log.log(Level.SEVERE, "externalPrivateKeyOperation_RSA failed");
            throw new SwsdsException("externalPrivateKeyOperation_RSA failed");
        }
        return outData;
    }

    /**
     * <pre>
     * 生成RSA密钥对
     * </pre>
     * 
     * @param keyBits
     *            密钥对位数
     * @return 密钥对
     */
    public RSAKeyPair genRSAKeyPair(int keyBits) throws Exception
    {
        if (!isInit)
        {
            init();
        }
        // Only these four modulus sizes pass; a value such as 1536 is rejected before any device
        // call.
        if (keyBits != 1024 && keyBits != 2048 && keyBits != 3072
                && keyBits != 4096)
        {
            log.log(
                    Level.SEVERE,
                    "keyBits is invalid : keyBits = "
                            + keyBits);
            throw new SwsdsException(
                    "keyBits is invalid : keyBits = " + keyBits);
        }
        Jsds jsds = new Jsds();
        // The generated pair is returned to the caller as a Java object rather than stored under
        // an index.
        RSAKeyPair keyPair = jsds.genExternalKeyPair_RSA(keyBits);
        if (keyPair == null)
        {
            log.log(Level.SEVERE, "exportKeyPair_RSA faild");
            throw new SwsdsException("exportKeyPair_RSA faild");
        }
        return keyPair;
    }

    private static boolean isInitOk = false;

    /**
     * 初始化SDK
     */
    private static void init() throws Exception
    {
        // If Jsds.init throws, isInitOk stays false and the exception propagates out of the
        // constructor, so the next getInstance attempts initialization again.
        if (isInitOk == false)
        {
            JarUtil jarUtil = new JarUtil(JarUtil.class);
            String iniFilePath = jarUtil.getJarPath() + "/swsds.ini";
            // The path actually handed to Jsds.init is swsds.ini resolved against the process
            // working directory.
            iniFilePath = "./swsds.ini";
            Jsds.init(iniFilePath);
            // Set only after Jsds.init returns normally, which is what lets a failed
            // initialization be retried.
            isInitOk = true;
        }
    }

    /**
     * <pre>
     * 获取随机数
     * </pre>
     * 
     * @param len
     *            获取随机数的长度
     * @return 生成的随机数
     * @throws Exception
     */
    public byte[] genRandom(int len) throws Exception
    {
        if (!isInit)
        {
            init();
        }
        // Accepts lengths from 1 up to GlobalData.MAX_BUFFER_SIZE inclusive; zero or negative
        // lengths are rejected.
        if (len > GlobalData.MAX_BUFFER_SIZE || len < 1)
        {
            log.log(Level.SEVERE, "len invalid : len = " + len);
            throw new SwsdsException("len invalid : len = " + len);
        }
        Jsds jsds = new Jsds();
        // Unlike the other methods, the Jsds result is returned without a null check.
        byte[] result = jsds.generateRandom(len);
        return result;
    }

    /**
     * <pre>
     * SM2内部私钥解密
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param cipher
     *            密文
     * @param keyType
     *            密钥类型
     * @return 原文数据
     * @throws Exception
     */
    public byte[] sm2PrivateKeyDecryption(int keyIndex, SM2refCipher cipher,
            int keyType) throws Exception
    {
        if (!isInit)
        {
            init();
        }
        // Only the ciphertext object is checked here; the validity of keyIndex is left to the
        // device calls below.
        if (cipher == null)
        {
            log.log(Level.SEVERE, "dataInput is null");
            throw new SwsdsException("dataInput is null");
        }
        Jsds jsds = new Jsds();
        // The access right must be obtained before decrypting with the device-held key; the same
        // password bytes are used as in rsaPrivateKeyOperation.
        boolean result = jsds.getPrivateKeyAccessRight(keyIndex,
                GlobalData.DEFAULT_SKAC_PASSWORD.getBytes());
        if (result == false)
        {
            log.log(Level.SEVERE, "getPrivateKeyAccessRight failed");
            throw new SwsdsException("getPrivateKeyAccessRight failed");
        }
        int alg = -1;
        // keyType 1 selects GlobalData.SGD_SM2_3, and any other value, including 0 or 5, selects
        // GlobalData.SGD_SM2_1. There is no range check as in the RSA methods.
        if (keyType == 1)
        {
            alg = GlobalData.SGD_SM2_3;
        }
        else
        {
            alg = GlobalData.SGD_SM2_1;
        }
        byte[] outData = jsds.internalPrivateKeyDecryption_ECC(keyIndex,
                cipher, alg);
        if (outData == null)
        {
            log.log(Level.SEVERE, "internalPrivateKeyDecryption_ECC failed");
            throw new SwsdsException("internalPrivateKeyDecryption_ECC failed");
        }
        return outData;
    }

    /**
     * <pre>
     * SM2外部私钥解密
     * </pre>
     * 
     * @param privateKey
     *            私钥
     * @param cipher
     *            密文
     * @param keyType
     *            密钥类型
     * @return 原文数据
     * @throws Exception
     */
    public byte[] sm2PrivateKeyDecryption(SM2refPrivateKey privateKey,
            SM2refCipher cipher, int keyType) throws Exception
    {
        // Entry trace through Debug at DEBUG level; it logs no argument values.
        Debug.println(Debug.DEBUG, "sm2PrivateKeyDecryption 入口参数");
        if (!isInit)
        {
            init();
        }
        if (cipher == null)
        {
            log.log(Level.SEVERE, "dataInput is null");
            throw new SwsdsException("dataInput is null");
        }
        Jsds jsds = new Jsds();
        int alg = -1;
        // Same mapping as the index-based decryption: 1 gives GlobalData.SGD_SM2_3 and every other
        // value gives GlobalData.SGD_SM2_1.
        if (keyType == 1)
        {
            alg = GlobalData.SGD_SM2_3;
        }
        else
        {
            alg = GlobalData.SGD_SM2_1;
        }
        // No access-right call is made because the private key is supplied by the caller.
        byte[] outData = jsds.externalPrivateKeyDecryption_ECC(privateKey,
                cipher, alg);
        if (outData == null)
        {
            log.log(Level.SEVERE, "externalPrivateKeyDecryption_ECC failed");
            throw new SwsdsException("externalPrivateKeyDecryption_ECC failed");
        }
        return outData;
    }

    /**
     * <pre>
     * SM2内部公钥加密
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param dataInput
     *            原文数据
     * @param keyType
     *            密钥类型
     * @return 密文
     * @throws Exception
     */
    public SM2refCipher sm2PublicKeyEncryption(int keyIndex, byte[] dataInput,
            int keyType) throws Exception
    {
        if (!isInit)
        {
            init();
        }
        if (dataInput == null)
        {
            log.log(Level.SEVERE, "dataInput is null");
            throw new SwsdsException("dataInput is null");
        }
        Jsds jsds = new Jsds();
        // The plaintext length is capped by GlobalData.ECCref_MAX_CIPHER_LEN before the device is
        // called; an empty array is not rejected.
        if (dataInput.length > GlobalData.ECCref_MAX_CIPHER_LEN)
        {
            log.log(
                    Level.SEVERE,
                    "dataInput length error : length = "
                            + dataInput.length);
            throw new SwsdsException(
                    "dataInput length error : length = " + dataInput.length);
        }
        int alg = -1;
        if (keyType == 1)
        {
            alg = GlobalData.SGD_SM2_3;
        }
        else
        {
            alg = GlobalData.SGD_SM2_1;
        }
        // The device encrypts with the public key stored at keyIndex and returns the structured
        // SM2refCipher, or null on failure.
        SM2refCipher cipher = jsds.internalPublicKeyEncryption_ECC(keyIndex,
                dataInput, alg);
        if (cipher == null)
        {
            log.log(Level.SEVERE, "internalPublicKeyEncryption_ECC failed");
            throw new SwsdsException("internalPublicKeyEncryption_ECC failed");
        }
        return cipher;
    }

    /**
     * <pre>
     * SM2外部公钥加密
     * </pre>
     * 
     * @param publicKey
     *            公钥
     * @param dataInput
     *            原文数据
     * @param keyType
     *            密钥类型
     * @return 密文
     * @throws Exception
     */
    public SM2refCipher sm2PublicKeyEncryption(SM2refPublicKey publicKey,
            byte[] dataInput, int keyType) throws Exception
    {
        Debug.println(Debug.DEBUG, "sm2PublicKeyEncryption 入口参数");
        if (!isInit)
        {
            init();
        }
        if (dataInput == null)
        {
            log.log(Level.SEVERE, "dataInput is null");
            throw new SwsdsException("dataInput is null");
        }
        // The same plaintext size cap applies to caller-supplied keys.
        if (dataInput.length > GlobalData.ECCref_MAX_CIPHER_LEN)
        {
            log.log(
                    Level.SEVERE,
                    "dataInput length error : length = "
                            + dataInput.length);
            throw new SwsdsException(
                    "dataInput length error : length = " + dataInput.length);
        }

        Jsds jsds = new Jsds();
        int alg = -1;
        if (keyType == 1)
        {
            alg = GlobalData.SGD_SM2_3;
        }
        else
        {
            alg = GlobalData.SGD_SM2_1;
        }
        // A null publicKey is not checked here and is passed through to Jsds.
        SM2refCipher cipher = jsds.externalPublicKeyEncryption_ECC(publicKey,
                dataInput, alg);
        if (cipher == null)
        {
            log.log(Level.SEVERE, "externalPublicKeyEncryption_ECC failed");
            throw new SwsdsException("externalPublicKeyEncryption_ECC failed");
        }
        return cipher;
    }

    /**
     * <pre>
     * 生成SM2密钥对
     * </pre>
     * 
     * @param keyBits
     *            密钥位数
     * @return sm2密钥对
     */
    public SM2refKeyPair genSM2KeyPair(int keyBits) throws Exception
    {
        if (!isInit)
        {
            init();
        }
        // 256 is the only key size accepted.
        if (keyBits != 256)
        {
            log.log(Level.SEVERE, "keyBits is invalid : keyBits = " + keyBits);
            throw new SwsdsException(
                    "keyBits is invalid : keyBits = " + keyBits);
        }
        Jsds jsds = new Jsds();
        // Like genRSAKeyPair, the pair is returned to the caller rather than stored under an
        // index.
        SM2refKeyPair keyPair = jsds.genExternalKeyPair_ECC(keyBits);
        if (keyPair == null)
        {
            log.log(Level.SEVERE, "exportKeyPair_RSA faild");
            throw new SwsdsException("exportKeyPair_RSA faild");
        }
        return keyPair;
    }

    /**
     * <pre>
     * 获取指定索引中SM2密钥对公钥
     * </pre>
     * 
     * @param keyIndex
     *            索引
     * @param keyType
     *            密钥类型
     * @return sm2公钥
     */
    public SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType)
            throws Exception
    {
        if (!isInit)
        {
            init();
        }
        // Only 1 and 2 pass, and keyType is then passed to exportPublicKey_ECC unchanged, unlike
        // the RSA export, which maps it to a usage constant first.
        if (keyType != 1 && keyType != 2)
        {
            log.log(Level.SEVERE, "keyType is invalid : keyType = " + keyType);
            throw new SwsdsException(
                    "keyType invalid : keyType = " + keyType);
        }
        Jsds jsds = new Jsds();
        SM2refPublicKey publicKey = jsds.exportPublicKey_ECC(keyIndex, keyType);
        if (publicKey == null)
        {
            log.log(Level.SEVERE, "exportPublicKey_ECC failed");
            throw new SwsdsException("exportPublicKey_ECC failed");
        }
        return publicKey;
    }

    /**
     * <pre>
     * SM2内部私钥签名
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param dataInput
     *            摘要数据
     * @return 签名
     * @throws Exception
     */
    public SM2refSignature sm2Sign(int keyIndex, byte[] dataInput)
            throws Exception
    {
        if (!isInit)
        {
            init();
        }
        if (dataInput == null)
        {
            log.log(Level.SEVERE, "dataInput is null");
            throw new SwsdsException("dataInput is null");
        }
        Jsds jsds = new Jsds();
        // The key exported with GlobalData.SWC_ECC_ENCRYPT is used only to size the input. With a
        // 256-bit key the input must be 256 >> 3 = 32 bytes, which matches an SM3 digest such as
        // the output of hashDoFinal.
        SM2refPublicKey publicKey = jsds.exportPublicKey_ECC(keyIndex,
                GlobalData.SWC_ECC_ENCRYPT);
        if (publicKey.getBits() >> 3 != dataInput.length)
        {
            log.log(
                    Level.SEVERE,
                    "dataInput length error : length = "
                            + dataInput.length);
            throw new SwsdsException(
                    "dataInput length error : length = " + dataInput.length);
        }
        // Signing uses the key stored at keyIndex, and no access-right request is made before it.
        byte[] outData = jsds.internalPrivateKeySign_ECC(keyIndex, dataInput);
        if (outData == null)
        {
            log.log(Level.SEVERE, "internalPublicKeyEncryption_ECC failed");
            throw new SwsdsException("internalPublicKeyEncryption_ECC failed");
        }
        // The raw signature must be exactly SM2refSignature.getSize() bytes before parsing, so
        // parse always receives a complete buffer.
        if (outData.length != SM2refSignature.getSize())
        {
            log.log(Level.SEVERE, "signature length error : " + outData.length);
            throw new SwsdsException(
                    "signature length error : " + outData.length);
        }
        SM2refSignature signatue = new SM2refSignature();
        // parse fills the new signature object from the checked byte array.
        signatue.parse(outData);
        return signatue;
    }

    /**
     * <pre>
     * SM2外部私钥签名
     * </pre>
     * 
     * @param privateKey
     *            私钥
     * @param dataInput
     *            摘要数据
     * @return 签名
     * @throws Exception
     */
    public SM2refSignature sm2Sign(SM2refPrivateKey privateKey, byte[] dataInput)
            throws Exception
    {
        if (!isInit)
        {
            init();
        }
        if (dataInput == null)
        {
            log.log(Level.SEVERE, "dataInput is null");
            throw new SwsdsException("dataInput is null");
        }
        Jsds jsds = new Jsds();
        // A null privateKey fails here with a NullPointerException; otherwise its bit size sets
        // the required digest length, for example 256 bits → 32 bytes.
        if (privateKey.getBits() >> 3 != dataInput.length)
        {
            log.log(
                    Level.SEVERE,
                    "dataInput length error : length = "
                            + dataInput.length);
            throw new SwsdsException(
                    "dataInput length error : length = " + dataInput.length);
        }
        byte[] outData = jsds.externalPrivateKeySign_ECC(privateKey, dataInput);
        if (outData == null)
        {
            log.log(Level.SEVERE, "externalPrivateKeySign_ECC failed");
            throw new SwsdsException("externalPrivateKeySign_ECC failed");
        }
        // The same exact-size rule as the index-based sign guards the parse below.
        if (outData.length != SM2refSignature.getSize())
        {
            log.log(
                    Level.SEVERE,
                    "signature length error : length = "
                            + outData.length);
            throw new SwsdsException(
                    "signature length error : length = " + outData.length);
        }
        SM2refSignature signatue = new SM2refSignature();
        signatue.parse(outData);
        return signatue;
    }

    /**
     * <pre>
     * SM2内部公钥验证签名
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param signature
     *            签名
     * @param dataInput
     *            摘要数据
     * @return 验证结果
     * @throws Exception
     */
    public boolean sm2Verify(int keyIndex, SM2refSignature signature,
            byte[] dataInput) throws Exception
    {
        if (!isInit)
        {
            init();
        }
        if (dataInput == null)
        {
            log.log(Level.SEVERE, "dataInput is null");
            throw new SwsdsException("dataInput is null");
        }
        if (signature == null)
        {
            log.log(Level.SEVERE, "signature is null");
            throw new SwsdsException("signature is null");
        }
        Jsds jsds = new Jsds();
        // As in sm2Sign, the exported key is used only to compute the expected input length from
        // keyIndex.
        SM2refPublicKey publicKey = jsds.exportPublicKey_ECC(keyIndex,
                GlobalData.SWC_ECC_ENCRYPT);
        if (publicKey.getBits() >> 3 != dataInput.length)
        {
            log.log(
                    Level.SEVERE,
                    "dataInput length error : length = "
                            + dataInput.length);
            throw new SwsdsException(
                    "dataInput length error : length = " + dataInput.length);
        }
        // The device reports its verdict as a String, and null means the call itself failed.
        String outData = jsds.internalPublicKeyVerify_ECC(keyIndex, signature,
                dataInput);
        if (outData == null)
        {
            log.log(Level.SEVERE, "internalPublicKeyVerify_ECC failed");
            throw new SwsdsException("internalPublicKeyVerify_ECC failed");
        }
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
        // non-null string counts as a failed verification rather than an error.
        return Boolean.parseBoolean(outData);
    }

    /**
     * <pre>
     * SM2外部公钥验证签名
     * </pre>
     * 
     * @param publicKey
     *            公钥
     * @param signature
     *            签名
     * @param dataInput
     *            摘要数据
     * @return 验证结果
     * @throws Exception
     */
    public boolean sm2Verify(SM2refPublicKey publicKey,
            SM2refSignature signature, byte[] dataInput) throws Exception
    {
        if (!isInit)
        {
            init();
        }
        if (dataInput == null)
        {
            log.log(Level.SEVERE, "dataInput is null");
            throw new SwsdsException("dataInput is null");
        }
        if (signature == null)
        {
            log.log(Level.SEVERE, "signature is null");
            throw new SwsdsException("signature is null");
        }
        Jsds jsds = new Jsds();
        // A caller-supplied key sets the required input length the same way as the index-based
        // verify.
        if (publicKey.getBits() >> 3 != dataInput.length)
        {
            log.log(
                    Level.SEVERE,
                    "dataInput length error : length = "
                            + dataInput.length);
            throw new SwsdsException(
                    "dataInput length error : length = " + dataInput.length);
        }
        String outData = jsds.externalPublicKeyVerify_ECC(publicKey, signature,
                dataInput);
        if (outData == null)
        {
            log.log(Level.SEVERE, "internalPublicKeyVerify_ECC failed");
            throw new SwsdsException("internalPublicKeyVerify_ECC failed");
        }
        // Same string-to-boolean rule: only "true", ignoring case, means the signature verified.
        return Boolean.parseBoolean(outData);
    }

    /**
     * <pre>
     * 对称算法加密
     * </pre>
     * 
     * @param algId
     *            算法标识
     * @param key
     *            密钥
     * @param iv
     *            向量
     * @param data
     *            原文数据
     * @return 密文数据
     * @throws Exception
     */
    public byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] data)
            throws Exception
    {
        if (!isInit)
        {
            init();
        }
        Jsds jsds = new Jsds();
        // The key bytes travel with the call under GlobalData.KEY_TYPE_EXTERNAL_KEY and index 0.
        // algId, key, iv and data are passed to Jsds without validation here.
        byte[] encryptData = jsds.encrypt(algId,
                GlobalData.KEY_TYPE_EXTERNAL_KEY, 0, iv, key, data);
        if (encryptData == null)
        {
            log.log(Level.SEVERE, "encrypt failed");
            throw new SwsdsException("encrypt failed");
        }
        return encryptData;
    }

    /**
     * <pre>
     * 对称算法解密
     * </pre>
     * 
     * @param algId
     *            算法标识
     * @param key
     *            密钥
     * @param iv
     *            向量
     * @param data
     *            密文数据
     * @return 原文数据
     * @throws Exception
     */
    public byte[] decrypt(int algId, byte[] key, byte[] iv, byte[] data)
            throws Exception
    {
        if (!isInit)
        {
            init();
        }
        Jsds jsds = new Jsds();
        // This is the inverse of the external-key encrypt, using the same key type, index 0 and
        // argument order.
        byte[] decryptData = jsds.decrypt(algId,
                GlobalData.KEY_TYPE_EXTERNAL_KEY, 0, iv, key, data);
        if (decryptData == null)
        {
            log.log(Level.SEVERE, "decrypt failed");
            throw new SwsdsException("decrypt failed");
        }
        return decryptData;
    }

    /**
     * <pre>
     * 加密方法
     * </pre>
     * 
     * @param algId
     *            算法标识
     * @param keyIndex
     *            密钥索引
     * @param iv
     *            向量
     * @param data
     *            原文数据
     * @return 密文数据
     * @throws Exception
     */
    public byte[] encrypt(int algId, int keyIndex, byte[] iv, byte[] data)
            throws Exception
    {
        if (!isInit)
        {
            init();
        }
        Jsds jsds = new Jsds();
        // The key is selected by keyIndex under GlobalData.KEY_TYPE_KEK, so the key-bytes argument
        // is null.
        byte[] encryptData = jsds.encrypt(algId, GlobalData.KEY_TYPE_KEK,
                keyIndex, iv, null, data);
        if (encryptData == null)
        {
            log.log(Level.SEVERE, "encrypt failed");
            throw new SwsdsException("encrypt failed");
        }
        return encryptData;
    }

    /**
     * <pre>
     * 解密方法
     * </pre>
     * 
     * @param algId
     *            算法标识
     * @param keyIndex
     *            密钥索引
     * @param iv
     *            向量
     * @param data
     *            密文数据
     * @return 原文数据
     * @throws Exception
     */
    public byte[] decrypt(int algId, int keyIndex, byte[] iv, byte[] data)
            throws Exception
    {
        if (!isInit)
        {
            init();
        }
        Jsds jsds = new Jsds();
        // This mirrors the index-based encrypt: the key is selected by keyIndex under
        // GlobalData.KEY_TYPE_KEK, and the key bytes are null.
        byte[] decryptData = jsds.decrypt(algId, GlobalData.KEY_TYPE_KEK,
                keyIndex, iv, null, data);
        if (decryptData == null)
        {
            log.log(Level.SEVERE, "decrypt failed");
            throw new SwsdsException("decrypt failed");
        }
        return decryptData;
    }

    /**
     * 摘要运算使用的默认用户ID（GM/T 0009）
     */
    private static final String DEFAULT_ID = "1234567812345678";

    /**
     * hashInit开始的SM3摘要运算
     */
    private SM3Digest digest;

    /**
     * <pre>
     * 摘要运算初始化：有公钥时（给定的公钥，或keyIndex大于0时该索引的SM2签名公钥）先加入Z值，否则为SM3摘要
     * </pre>
     * 
     * @param keyIndex
     *            密钥索引
     * @param publicKey
     *            摘要运算使用的公钥
     * @throws Exception
     */
    public void hashInit(int keyIndex, SM2refPublicKey publicKey)
            throws Exception
    {
        // A fresh SM3Digest replaces any earlier one, so an unfinished hash from a previous
        // hashInit is discarded.
        digest = new SM3Digest();
        // An explicit publicKey takes precedence. keyIndex is consulted only when publicKey is
        // null and keyIndex > 0, and the key is then exported with keyType 2. With a null key and
        // keyIndex 0 or below, the digest is plain SM3.
        if (publicKey == null && keyIndex > 0)
        {
            publicKey = getSM2PublicKey(keyIndex, 2);
        }
        if (publicKey != null)
        {
            // Feeds the key's bit size and its X and Y coordinates, converted with
            // BigIntegerUitl.toPositiveInteger, together with the bytes of DEFAULT_ID into addId.
            // This happens before any message data, so the user data is hashed after it.
            digest.addId(new SM2PublicKeyParameters(0, publicKey.getBits(),
                    BigIntegerUitl.toPositiveInteger(publicKey.getX()),
                    BigIntegerUitl.toPositiveInteger(publicKey.getY())),
                    DEFAULT_ID.getBytes());
        }
    }

    /**
     * <pre>
     * 分包摘要更新，可多次提交
     * </pre>
     * 
     * @param data
     *            需要摘要运算数据
     * @throws Exception
     */
    public void hashUpdate(byte[] data) throws Exception
    {
        // Requires a prior hashInit on this instance, because digest is otherwise null. A null
        // data array also throws, since its length is read.
        digest.update(data, 0, data.length);
    }

    /**
     * <pre>
     * 摘要运算，返回摘要值
     * </pre>
     * 
     * @param data
     *            需要参与摘要运算的最后一个数据包
     * @return 摘要值
     * @throws Exception
     */
    public byte[] hashDoFinal(byte[] data) throws Exception
    {
        // The final packet is optional; hashDoFinal(null) finishes the hash over whatever hashInit
        // and hashUpdate have already fed in.
        if (data != null)
        {
            digest.update(data, 0, data.length);
        }
        // The output buffer is sized from the digest itself, so it is exactly as long as the value
        // written by doFinal.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
