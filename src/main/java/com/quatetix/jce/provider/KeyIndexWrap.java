/*
 * Carries an integer key index inside a standard ECParameterSpec by storing it, offset by 65536,
 * as the cofactor of a curve built from GlobalData's fixed domain parameters; eccUnwrap removes
 * the offset.
 */
package com.quatetix.jce.provider;

import com.quatetix.hsm.global.GlobalData;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class KeyIndexWrap {
	

	/**
	  * 把ECC私钥索引封装进ECC密钥参数的辅因子中
	  */
	public static ECParameterSpec eccWrap(int keyIndex) { 
		
		BigInteger p = GlobalData.p;
		BigInteger a = GlobalData.a;
		BigInteger b = GlobalData.b;
		BigInteger n = GlobalData.n; //阶
		BigInteger Gx = GlobalData.Gx; //基点x
		BigInteger Gy = GlobalData.Gy; //基点y
		

	    ECField field = new ECFieldFp(p); 
	    EllipticCurve curve = new EllipticCurve(field, a, b);
	    ECPoint g = new ECPoint(Gx,Gy);
	    // E.g. index 123 becomes cofactor 65659 and unwraps back to 123; ECParameterSpec needs a
	    // positive cofactor, so the index must exceed -65536.
	    int h = keyIndex + 65536;
	    ECParameterSpec param = new ECParameterSpec(curve, g, n, h);
	    
	    return param;

	}
	
	/**
	 * 从ECC密钥参数的辅因子计算出ECC私钥索引 
	 *
	 * @return 私钥索引
	 */
	public static int eccUnwrap(ECParameterSpec param) {
		
	    int t = param.getCofactor(); 
	    return t - 65536;
	}
	
	 /**
	  * Prints a round trip for index 123.
	  */
	 public static void main( String[] args )
	    {
			ECParameterSpec p = eccWrap(123);
			System.out.println(p);
			int n = eccUnwrap(p);
			System.out.println(n);
	    }

}
