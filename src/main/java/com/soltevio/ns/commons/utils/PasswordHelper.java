package com.soltevio.ns.commons.utils;

import org.apache.shiro.crypto.RandomNumberGenerator;
import org.apache.shiro.crypto.SecureRandomNumberGenerator;
import org.apache.shiro.crypto.hash.SimpleHash;
import org.apache.shiro.util.ByteSource;

/**
 * Hashes passwords with Shiro's SimpleHash, salting each one with a random hex salt joined to the
 * user ID and a fixed suffix, and checks a candidate password by recomputing the same hash. The
 * algorithm, iteration count and random source come from setters and default to MD5, two
 * iterations and SecureRandomNumberGenerator. encryptPassword and isCorrectPassword must run with
 * the same settings, or stored hashes will no longer match.
 */
public class PasswordHelper {
	private RandomNumberGenerator randomNumberGenerator = new SecureRandomNumberGenerator();
	private String algorithmName = "MD5";
	private int hashIterations = 2;

	public void setRandomNumberGenerator(RandomNumberGenerator randomNumberGenerator) {
		this.randomNumberGenerator = randomNumberGenerator;
	}
	
	public void setAlgorithmName(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	public void setHashIterations(int hashIterations) {
		this.hashIterations = hashIterations;
	}

	/**
	 * 加密算法对象
	 */
	public static class Encrypt {
		/**
		 * The salt is kept as its hex string, and that string, not the raw bytes, is what gets
		 * hashed; it must be stored with the hash because verification needs it.
		 */
		private String salt;

		private String encryptPassword;

		public String getSalt() {
			return salt;
		}

		public void setSalt(String salt) {
			this.salt = salt;
		}

		public String getEncryptPassword() {
			return encryptPassword;
		}

		public void setEncryptPassword(String encryptPassword) {
			this.encryptPassword = encryptPassword;
		}

		public Encrypt(String salt, String encryptPassword) {
			this.salt = salt;
			this.encryptPassword = encryptPassword;
		}
	}

	/**
	 * 密码加密
	 * 
	 * @param userId 用户ID
	 * @param password 密码
	 */
	public Encrypt encryptPassword(String userId,String password) {
		// nextBytes() with no argument uses the generator's default size, and the hex form of
		// those bytes becomes the salt.
		String salt = randomNumberGenerator.nextBytes().toHex();
		// The hash salt is salt + userId + "_MOGU", so the same password hashes differently for
		// different users and different salts.
		String encryptPassword = new SimpleHash(algorithmName, password, ByteSource.Util.bytes(salt + userId+"_MOGU"),
				hashIterations).toHex();
		return new Encrypt(salt, encryptPassword);
	}
	
	/**
	 * 密码验证
	 * @param userId 用户ID
	 */
	public boolean isCorrectPassword(String userId,Encrypt enc,String password){
		// Rebuilds the salt from the stored Encrypt and the given userId. Passing a different ID
		// than the one used when encrypting makes a correct password fail.
		String newHash = new SimpleHash(algorithmName, password, ByteSource.Util.bytes(enc.getSalt() + userId+"_MOGU"),
				hashIterations).toHex();
		return newHash.equals(enc.getEncryptPassword());
	}

	/**
	 * With five or more args, prints one hash built from the userid, password, salt, algorithm and
	 * iteration count; a non-numeric count makes parseInt throw. Otherwise prints usage and the
	 * hashes of three built-in accounts using salt 123456.
	 */
	public static void main(String[] args) {
		if(args.length>4){
			System.out.println(args[0] + " 加密后的密码:" + new SimpleHash(args[3], args[1],
					ByteSource.Util.bytes(args[2] + args[0]+"_MOGU"),Integer.parseInt(args[4])).toHex());
		}else{
			System.out.println("使用方法：\n\tPasswordHelper <userid> <password> <salt> <algo:MD5> <count:2>\n" +
					"比如：\n\tPasswordHelper admin admin 123456 MD5 2");
			System.out.println("\n>>内置账号的默认密码：");
			System.out.println("admin" + " 加密后的密码:" + new SimpleHash("MD5", "admin",
					ByteSource.Util.bytes("123456admin_MOGU"),2).toHex());
			System.out.println("sysman" + " 加密后的密码:" + new SimpleHash("MD5", "sysman",
					ByteSource.Util.bytes("123456sysman_MOGU"),2).toHex());
			System.out.println("tester" + " 加密后的密码:" + new SimpleHash("MD5", "tester",
					ByteSource.Util.bytes("123456tester_MOGU"),2).toHex());
		}
	}
}
