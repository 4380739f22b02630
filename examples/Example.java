/*
 * The library's example: registers the Quatetix provider, makes an SM2 key pair on the HSM with
 * SM2KeyPairGenerator, signs and verifies a message with SM3WithSM2 and prints the result.
 * Run from the project root after `mvn -B package`, with the HSM (or its stand-in) reachable as
 * ./swsds.ini names it:
 *
 *     java -cp target/classes:target/lib/bcprov-jdk16.jar examples/Example.java
 */

import com.quatetix.crypto.generators.SM2KeyPairGenerator;
import com.quatetix.crypto.params.SM2KeyGenerationParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.jce.provider.JCESM2PrivateKey;
import com.quatetix.jce.provider.JCESM2PublicKey;
import com.quatetix.jce.provider.KeyIndexWrap;
import com.quatetix.jce.provider.QuatetixProvider;
import com.quatetix.util.PrintUtil;

import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

public class Example {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new QuatetixProvider());

        // an external SM2 key pair (key index 0), made by the HSM
        SM2KeyPairGenerator generator = new SM2KeyPairGenerator();
        generator.init(new SM2KeyGenerationParameters(SecureRandom.getInstance("RND", "Quatetix"), 256));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        SM2PublicKeyParameters pub = (SM2PublicKeyParameters) pair.getPublic();
        SM2PrivateKeyParameters pri = (SM2PrivateKeyParameters) pair.getPrivate();
        JCESM2PublicKey publicKey = new JCESM2PublicKey(
                new ECPublicKeySpec(new ECPoint(pub.getX(), pub.getY()), KeyIndexWrap.eccWrap(0)));
        JCESM2PrivateKey privateKey = new JCESM2PrivateKey(new ECPrivateKeySpec(pri.getD(), KeyIndexWrap.eccWrap(0)));

        byte[] message = "message signed by the HSM".getBytes();
        Signature signer = Signature.getInstance("SM3WithSM2", "Quatetix");
        signer.initSign(privateKey);
        signer.update(message);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("SM3WithSM2", "Quatetix");
        verifier.initVerify(publicKey);
        verifier.update(message);
        boolean verified = verifier.verify(signature);

        System.out.println("SM3WithSM2 signature: " + PrintUtil.toHexString(signature));
        System.out.println("verified: " + verified);
        // the SDK's connection pool and log threads keep running, so end the JVM here
        System.exit(verified ? 0 : 1);
    }
}
