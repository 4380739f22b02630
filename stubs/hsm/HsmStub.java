/*
 * Stand-in for the network HSM device, which no machine here has. It is not the device: it answers
 * the wire protocol that the SDK's Jsds speaks (see the README) with the numbers in GlobalData, and
 * does the cryptography with Bouncy Castle (bcprov-jdk18on) in its own JVM. Run from the project
 * root after `mvn -B package`:
 *
 *     java -cp target/lib/bcprov-jdk18on.jar:target/classes stubs/hsm/HsmStub.java
 *
 * It listens on 127.0.0.1 at the port of [HSM1] in ./swsds.ini and accepts that connection
 * password. -Dkeys=N (default 3) fills key indexes 1..N at start with random RSA and SM2 signing
 * and encryption pairs and a 16-byte KEK; -Dskac=CODE sets the private-key access code.
 */

import com.quatetix.hsm.global.GlobalData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

public class HsmStub {

    // GM/T 0018 style error codes
    static final int ERR_UNKNOWN = 0x01000001, ERR_COMMAND = 0x01000002, ERR_DENIED = 0x01000007,
            ERR_KEY = 0x01000008, ERR_ALG = 0x01000009, ERR_CRYPTO = 0x0100000C, ERR_FILE = 0x01000012,
            ERR_ARG = 0x0100001D, VERIFY_FAILED = -1;
    static final int MAX_INDEX = 100, SM4_ECB = 0x401, SM4_CBC = 0x402;

    static final SecureRandom random = new SecureRandom();
    static final X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters domain = new ECDomainParameters(curve);

    // keys at index i: [0] RSA signing, [1] RSA encryption, [2] SM2 signing, [3] SM2 encryption
    static final AsymmetricCipherKeyPair[][] keys = new AsymmetricCipherKeyPair[MAX_INDEX + 1][4];
    /**
     * All key pairs, KEKs, imported keys and files are held only in this process's memory, so they
     * are lost when it stops and indexes 1..N get new random keys at each start; a device keeps
     * its stored keys and files across restarts.
     */
    static final byte[][] keks = new byte[MAX_INDEX + 1][];
    static final Map<Integer, byte[]> imported = new HashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static int nextHandle = 1;
    static final String skac = System.getProperty("skac", GlobalData.DEFAULT_SKAC_PASSWORD);

    static class DeviceError extends RuntimeException {
        final int code;

        DeviceError(int code) {
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = GlobalData.DEFAULT_CONN_PORT;
        String passwd = GlobalData.DEFALUT_CONN_PASSWORD;
        boolean inHsm1 = false;
        for (String line : Files.readAllLines(Paths.get("swsds.ini"))) {
            String l = line.trim().toLowerCase();
            if (l.startsWith("[")) {
                inHsm1 = l.equals("[hsm1]");
            } else if (inHsm1 && l.startsWith("port")) {
                port = Integer.parseInt(l.substring(l.indexOf('=') + 1).trim());
            } else if (inHsm1 && l.startsWith("passwd")) {
                passwd = line.substring(line.indexOf('=') + 1).trim();
            }
        }
        int n = Integer.getInteger("keys", 3);
        for (int i = 1; i <= n; i++) {
            keys[i][0] = rsaPair(2048);
            keys[i][1] = rsaPair(2048);
            keys[i][2] = sm2Pair();
            keys[i][3] = sm2Pair();
            keks[i] = bytes(16);
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("HSM stand-in listening on 127.0.0.1:" + port + ", keys 1.." + n);
        final String password = passwd;
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s, password)).start();
        }
    }

    static void serve(Socket socket, String password) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] login = new byte[60];
            in.readFully(login);
            int end = 12;
            while (end < 28 && login[end] != 0) {
                end++;
            }
            boolean ok = new String(login, 12, end - 12, "ISO-8859-1").equals(password);
            s.getOutputStream().write(header(12, 0, ok ? 0 : ERR_DENIED));
            if (!ok) {
                return;
            }
            while (true) {
                byte[] head = new byte[12];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int total = h.getInt(), serial = h.getInt(), command = h.getInt();
                if (total < 12 || total > 1 << 20) {
                    s.getOutputStream().write(header(12, serial, ERR_ARG));
                    return;
                }
                byte[] body = new byte[total - 12];
                in.readFully(body);
                int code = 0;
                byte[] reply;
                try {
                    reply = dispatch(command, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
                } catch (DeviceError e) {
                    code = e.code;
                    reply = new byte[0];
                } catch (Exception e) {
                    code = ERR_UNKNOWN;
                    reply = new byte[0];
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(header(12 + reply.length, serial, code));
                out.write(reply);
                s.getOutputStream().write(out.toByteArray());
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            System.err.println("connection error: " + e);
        }
    }

    static synchronized byte[] dispatch(int command, ByteBuffer req) throws Exception {
        Out out = new Out();
        if (command == GlobalData.SWC_GEN_RANDOM) {
            int len = req.getInt();
            check(len >= 0 && len <= GlobalData.MAX_BUFFER_SIZE, ERR_ARG);
            out.bytesWithLength(bytes(len));
        } else if (command == GlobalData.SWC_EXP_PUB_KEY) {
            int index = req.getInt(), usage = req.getInt();
            AsymmetricCipherKeyPair pair = internal(index, usage);
            out.bytesWithLength(pair.getPublic() instanceof RSAKeyParameters
                    ? rsaPublic((RSAKeyParameters) pair.getPublic()) : sm2Public(pair));
        } else if (command == GlobalData.SWC_GEN_KEY_PAIR) {
            int alg = req.getInt(), bits = req.getInt();
            if (alg == GlobalData.SGD_RSA) {
                check(bits >= 1024 && bits <= 4096 && bits % 8 == 0, ERR_ARG);
                AsymmetricCipherKeyPair pair = rsaPair(bits);
                out.bytesWithLength(rsaPublic((RSAKeyParameters) pair.getPublic()));
                out.bytesWithLength(rsaPrivate((RSAPrivateCrtKeyParameters) pair.getPrivate()));
            } else {
                check(alg == GlobalData.SGD_SM2, ERR_ALG);
                check(bits == 256, ERR_ARG);
                AsymmetricCipherKeyPair pair = sm2Pair();
                out.bytesWithLength(sm2Public(pair));
                out.bytesWithLength(sm2Private(pair));
            }
        } else if (command == GlobalData.SWC_GET_PRI_KEY_ACCESS) {
            // This command only compares the code and answers with 0 or ERR_DENIED. It records no
            // grant, so the commands below use internal private keys whether or not it was called.
            // Under GM/T 0018, a session must get this private-key access right before it can use
            // a private key held in the device.
            int index = req.getInt();
            checkIndex(index);
            check(name(req).equals(skac), ERR_DENIED);
        } else if (command == GlobalData.SWC_RSA_PUB_KEY_OPT || command == GlobalData.SWC_RSA_PRI_KEY_OPT) {
            boolean pub = command == GlobalData.SWC_RSA_PUB_KEY_OPT;
            int index = req.getInt(), usage = req.getInt();
            req.getInt();
            byte[] keyBytes = bytes(req, req.getInt());
            RSAKeyParameters key;
            if (keyBytes.length == 0) {
                AsymmetricCipherKeyPair pair = internal(index, usage);
                check(pair.getPublic() instanceof RSAKeyParameters, ERR_ALG);
                key = (RSAKeyParameters) (pub ? pair.getPublic() : pair.getPrivate());
            } else {
                key = pub ? parseRsaPublic(keyBytes) : parseRsaPrivate(keyBytes);
            }
            byte[] data = bytes(req, req.getInt());
            int modLen = (key.getModulus().bitLength() + 7) / 8;
            check(data.length == modLen, ERR_ARG);
            BigInteger m = new BigInteger(1, data);
            check(m.compareTo(key.getModulus()) < 0, ERR_ARG);
            out.bytesWithLength(fixed(m.modPow(key.getExponent(), key.getModulus()), modLen));
        } else if (command == GlobalData.SWC_ECC_ENCRYPT || command == GlobalData.SWC_ECC_DECRYPT) {
            boolean encrypt = command == GlobalData.SWC_ECC_ENCRYPT;
            int index = req.getInt(), alg = req.getInt();
            check(alg == GlobalData.SGD_SM2_1 || alg == GlobalData.SGD_SM2_3, ERR_ALG);
            req.getInt();
            byte[] keyBytes = bytes(req, req.getInt());
            byte[] data = bytes(req, req.getInt());
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            if (encrypt) {
                check(data.length > 0 && data.length <= GlobalData.ECCref_MAX_CIPHER_LEN, ERR_ARG);
                ECPublicKeyParameters key = keyBytes.length == 0
                        ? (ECPublicKeyParameters) internal(index, alg).getPublic() : parseSm2Public(keyBytes);
                engine.init(true, new ParametersWithRandom(key, random));
                byte[] c = engine.processBlock(data, 0, data.length);
                // C1 = 04 || x || y, C3 = SM3 check value, C2 = ciphertext
                Out cipher = new Out();
                cipher.raw(Arrays.copyOfRange(c, 1, 97));
                cipher.bytesWithLength(Arrays.copyOfRange(c, 97, c.length));
                cipher.raw(new byte[GlobalData.ECCref_MAX_CIPHER_LEN - data.length]);
                out.bytesWithLength(cipher.toBytes());
            } else {
                ECPrivateKeyParameters key = keyBytes.length == 0
                        ? (ECPrivateKeyParameters) internal(index, alg).getPrivate() : parseSm2Private(keyBytes);
                ByteBuffer c = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                byte[] c1c3 = bytes(c, 96);
                int len = c.getInt();
                check(len > 0 && len <= GlobalData.ECCref_MAX_CIPHER_LEN, ERR_ARG);
                Out whole = new Out();
                whole.raw(new byte[] { 4 });
                whole.raw(c1c3);
                whole.raw(bytes(c, len));
                byte[] w = whole.toBytes();
                engine.init(false, key);
                try {
                    out.bytesWithLength(engine.processBlock(w, 0, w.length));
                } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
                    throw new DeviceError(ERR_CRYPTO);
                }
            }
        } else if (command == GlobalData.SWC_ECC_SIGN || command == GlobalData.SWC_ECC_VERIFY) {
            int index = req.getInt(), alg = req.getInt();
            check(alg == GlobalData.SGD_SM2_1, ERR_ALG);
            req.getInt();
            byte[] keyBytes = bytes(req, req.getInt());
            byte[] e = bytes(req, req.getInt());
            check(e.length == GlobalData.ECCref_MAX_LEN, ERR_ARG);
            if (command == GlobalData.SWC_ECC_SIGN) {
                ECPrivateKeyParameters key = keyBytes.length == 0
                        ? (ECPrivateKeyParameters) internal(index, alg).getPrivate() : parseSm2Private(keyBytes);
                BigInteger[] rs = sm2Sign(key.getD(), new BigInteger(1, e));
                Out sig = new Out();
                sig.raw(fixed(rs[0], 32));
                sig.raw(fixed(rs[1], 32));
                out.bytesWithLength(sig.toBytes());
            } else {
                ECPublicKeyParameters key = keyBytes.length == 0
                        ? (ECPublicKeyParameters) internal(index, alg).getPublic() : parseSm2Public(keyBytes);
                byte[] sig = bytes(req, req.getInt());
                check(sig.length == 64, ERR_ARG);
                check(sm2Verify(key.getQ(), new BigInteger(1, e), new BigInteger(1, Arrays.copyOf(sig, 32)),
                        new BigInteger(1, Arrays.copyOfRange(sig, 32, 64))), VERIFY_FAILED);
            }
        } else if (command == GlobalData.SWC_SYMM_ENCRYPT || command == GlobalData.SWC_SYMM_DECRYPT) {
            int alg = req.getInt(), keyType = req.getInt(), index = req.getInt();
            byte[] key = bytes(req, req.getInt());
            byte[] iv = bytes(req, req.getInt());
            byte[] data = bytes(req, req.getInt());
            check(alg == SM4_ECB || alg == SM4_CBC, ERR_ALG);
            if (keyType == GlobalData.KEY_TYPE_KEK) {
                checkIndex(index);
                check(keks[index] != null, ERR_KEY);
                key = keks[index];
            } else {
                check(keyType == GlobalData.KEY_TYPE_EXTERNAL_KEY, ERR_ARG);
            }
            check(key.length == 16 && data.length % 16 == 0 && (alg == SM4_ECB || iv.length == 16), ERR_ARG);
            boolean encrypt = command == GlobalData.SWC_SYMM_ENCRYPT;
            BlockCipher cipher = new SM4Engine();
            if (alg == SM4_CBC) {
                cipher = CBCBlockCipher.newInstance(cipher);
                cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
            } else {
                cipher.init(encrypt, new KeyParameter(key));
            }
            byte[] result = new byte[data.length];
            for (int i = 0; i < data.length; i += 16) {
                cipher.processBlock(data, i, result, i);
            }
            out.bytesWithLength(result);
        } else if (command == GlobalData.SWC_GEN_INT_KEY_PAIR) {
            int alg = req.getInt(), bits = req.getInt(), slot = req.getInt();
            int index = (slot + 1) / 2;
            checkIndex(index);
            boolean enc = slot % 2 == 0;
            if (alg == GlobalData.SGD_RSA) {
                check(bits >= 1024 && bits <= 4096 && bits % 8 == 0, ERR_ARG);
                keys[index][enc ? 1 : 0] = rsaPair(bits);
            } else {
                check(alg == GlobalData.SGD_ECDSA, ERR_ALG);
                check(bits == 256, ERR_ARG);
                keys[index][enc ? 3 : 2] = sm2Pair();
            }
        } else if (command == GlobalData.SWC_GET_KEY_STATUS) {
            int type = req.getInt();
            int kind = kind(type);
            out.integer(MAX_INDEX);
            for (int i = 1; i <= MAX_INDEX; i++) {
                out.integer(keys[i][kind] != null ? 1 : 0);
            }
        } else if (command == GlobalData.SWC_IMPORT_KEY) {
            byte[] key = bytes(req, req.getInt());
            check(key.length > 0 && key.length <= 64, ERR_ARG);
            imported.put(nextHandle, key);
            out.integer(nextHandle++);
        } else if (command == GlobalData.SWC_DESTROY_KEY) {
            check(imported.remove(req.getInt()) != null, ERR_KEY);
        } else if (command == GlobalData.SWC_CREATE_FILE) {
            int size = req.getInt();
            req.getInt();
            String name = name(req);
            check(size > 0 && size <= GlobalData.MAX_BUFFER_SIZE, ERR_ARG);
            check(!files.containsKey(name), ERR_FILE);
            files.put(name, new byte[size]);
        } else if (command == GlobalData.SWC_WRITE_FILE) {
            int offset = req.getInt();
            byte[] file = files.get(name(req));
            check(file != null, ERR_FILE);
            byte[] data = bytes(req, req.getInt());
            check(offset >= 0 && offset + data.length <= file.length, ERR_ARG);
            System.arraycopy(data, 0, file, offset, data.length);
        } else if (command == GlobalData.SWC_READ_FILE) {
            int offset = req.getInt(), len = req.getInt();
            byte[] file = files.get(name(req));
            check(file != null, ERR_FILE);
            check(offset >= 0 && len >= 0 && offset + len <= file.length, ERR_ARG);
            out.bytesWithLength(Arrays.copyOfRange(file, offset, offset + len));
        } else if (command == GlobalData.SWC_DELETE_FILE) {
            check(files.remove(name(req)) != null, ERR_FILE);
        } else {
            throw new DeviceError(ERR_COMMAND);
        }
        return out.toBytes();
    }

    // ---- keys

    static int kind(int usage) {
        if (usage == GlobalData.SGD_RSA_SIGN) {
            return 0;
        } else if (usage == GlobalData.SGD_RSA_ENC) {
            return 1;
        } else if (usage == GlobalData.SGD_SM2_1) {
            return 2;
        } else if (usage == GlobalData.SGD_SM2_3) {
            return 3;
        }
        throw new DeviceError(ERR_ALG);
    }

    static AsymmetricCipherKeyPair internal(int index, int usage) {
        checkIndex(index);
        AsymmetricCipherKeyPair pair = keys[index][kind(usage)];
        check(pair != null, ERR_KEY);
        return pair;
    }

    static void checkIndex(int index) {
        check(index >= 1 && index <= MAX_INDEX, ERR_KEY);
    }

    static AsymmetricCipherKeyPair rsaPair(int bits) {
        RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
        gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, bits, 112));
        return gen.generateKeyPair();
    }

    static AsymmetricCipherKeyPair sm2Pair() {
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(domain, random));
        return gen.generateKeyPair();
    }

    // ---- SM2 signature of a 32-byte value e (GB/T 32918.2)

    static BigInteger[] sm2Sign(BigInteger d, BigInteger e) {
        BigInteger n = domain.getN();
        while (true) {
            BigInteger k = new BigInteger(n.bitLength(), random);
            if (k.signum() == 0 || k.compareTo(n) >= 0) {
                continue;
            }
            BigInteger x1 = domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return new BigInteger[] { r, s };
            }
        }
    }

    static boolean sm2Verify(ECPoint q, BigInteger e, BigInteger r, BigInteger s) {
        BigInteger n = domain.getN();
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = domain.getG().multiply(s).add(q.multiply(t)).normalize();
        return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    // ---- device structures: ints little-endian, big numbers big-endian and right-aligned

    static int rsaLen(int bits) {
        return bits > 2048 ? GlobalData.ExRSAref_MAX_LEN : 256;
    }

    static byte[] rsaPublic(RSAKeyParameters k) {
        int bits = k.getModulus().bitLength(), len = rsaLen(bits);
        Out o = new Out();
        o.integer(bits);
        o.raw(fixed(k.getModulus(), len));
        o.raw(fixed(k.getExponent(), len));
        return o.toBytes();
    }

    static byte[] rsaPrivate(RSAPrivateCrtKeyParameters k) {
        int bits = k.getModulus().bitLength(), len = rsaLen(bits);
        Out o = new Out();
        o.integer(bits);
        for (BigInteger v : new BigInteger[] { k.getModulus(), k.getPublicExponent(), k.getExponent() }) {
            o.raw(fixed(v, len));
        }
        for (BigInteger v : new BigInteger[] { k.getP(), k.getQ(), k.getDP(), k.getDQ(), k.getQInv() }) {
            o.raw(fixed(v, len / 2));
        }
        return o.toBytes();
    }

    static RSAKeyParameters parseRsaPublic(byte[] b) {
        int len = (b.length - 4) / 2;
        check(len == 256 || len == GlobalData.ExRSAref_MAX_LEN, ERR_ARG);
        ByteBuffer in = ByteBuffer.wrap(b, 4, b.length - 4);
        return new RSAKeyParameters(false, new BigInteger(1, bytes(in, len)), new BigInteger(1, bytes(in, len)));
    }

    static RSAKeyParameters parseRsaPrivate(byte[] b) {
        int len = (b.length - 4) * 2 / 11;
        check((len == 256 || len == GlobalData.ExRSAref_MAX_LEN) && b.length == 4 + len * 11 / 2, ERR_ARG);
        ByteBuffer in = ByteBuffer.wrap(b, 4, b.length - 4);
        BigInteger n = new BigInteger(1, bytes(in, len));
        bytes(in, len);
        return new RSAKeyParameters(true, n, new BigInteger(1, bytes(in, len)));
    }

    static byte[] sm2Public(AsymmetricCipherKeyPair pair) {
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        Out o = new Out();
        o.integer(256);
        o.raw(fixed(q.getAffineXCoord().toBigInteger(), 32));
        o.raw(fixed(q.getAffineYCoord().toBigInteger(), 32));
        return o.toBytes();
    }

    static byte[] sm2Private(AsymmetricCipherKeyPair pair) {
        Out o = new Out();
        o.integer(256);
        o.raw(fixed(((ECPrivateKeyParameters) pair.getPrivate()).getD(), 32));
        return o.toBytes();
    }

    static ECPublicKeyParameters parseSm2Public(byte[] b) {
        check(b.length == 68, ERR_ARG);
        ECPoint q = curve.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(b, 4, 36)),
                new BigInteger(1, Arrays.copyOfRange(b, 36, 68)));
        check(q.isValid(), ERR_ARG);
        return new ECPublicKeyParameters(q, domain);
    }

    static ECPrivateKeyParameters parseSm2Private(byte[] b) {
        check(b.length == 36, ERR_ARG);
        BigInteger d = new BigInteger(1, Arrays.copyOfRange(b, 4, 36));
        check(d.signum() > 0 && d.compareTo(domain.getN()) < 0, ERR_ARG);
        return new ECPrivateKeyParameters(d, domain);
    }

    // ---- helpers

    static void check(boolean condition, int code) {
        if (!condition) {
            throw new DeviceError(code);
        }
    }

    static byte[] bytes(int len) {
        byte[] b = new byte[len];
        random.nextBytes(b);
        return b;
    }

    static byte[] bytes(ByteBuffer in, int len) {
        check(len >= 0 && len <= in.remaining(), ERR_ARG);
        byte[] b = new byte[len];
        in.get(b);
        return b;
    }

    /** a name or code sent as its length plus one, its chars and a zero byte */
    static String name(ByteBuffer in) {
        byte[] b = bytes(in, in.getInt());
        check(b.length > 1 && b[b.length - 1] == 0, ERR_ARG);
        return new String(b, 0, b.length - 1);
    }

    static byte[] fixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    static byte[] header(int total, int serial, int code) {
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(total).putInt(serial).putInt(code).array();
    }

    static class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        void integer(int v) {
            raw(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array());
        }

        void raw(byte[] b) {
            bytes.write(b, 0, b.length);
        }

        void bytesWithLength(byte[] b) {
            integer(b.length);
            raw(b);
        }

        byte[] toBytes() {
            return bytes.toByteArray();
        }
    }
}
