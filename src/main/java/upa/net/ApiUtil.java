/*
 * Helpers for an HTTP service that speaks JSON. They parse JSON text into maps and lists with
 * json-lib, post a raw body over HTTP or HTTPS and read the reply as text, RSA-encrypt and decrypt
 * strings as hex-encoded blocks, and parse Base64 RSA keys. They also apply a position-dependent
 * character substitution and its inverse. The output of readStream fits toMap and toMapList, and
 * the output of encrypt is the input decrypt expects. Nothing is shared between calls: each builds
 * its own formatter, cipher or connection, and most failures are printed and returned as null,
 * false or an empty string.
 */
package upa.net;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ApiUtil {

	/**
	 * Empty means null or a toString of length zero; whitespace such as " " counts as not empty.
	 */
	public static boolean isEmpty(Object object) {

		if (object == null) {
			return true;
		}
		String str = object.toString();
		if (str.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * A new SimpleDateFormat is built per call because that class is not safe to share across
	 * threads. It uses the default time zone and locale, and a bad pattern throws
	 * IllegalArgumentException.
	 */
	public static String formatNow(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(System.currentTimeMillis());
	}

	/**
	 * Returns null for null, empty text, the literal "null" or unparseable input; otherwise it
	 * returns a HashMap keyed by the JSON field names.
	 */
	public static Map<String, Object> toMap(Object json) {

		// The "null" check matches only when json is a String holding exactly that text.
		if (isEmpty(json) || "null".equals(json)) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonObject = null;
		try {
			jsonObject = JSONObject.fromObject(json);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Only objects inside arrays are turned into maps; a field whose value is itself an object
		// stays a JSONObject.
		for (Iterator iter = jsonObject.keySet().iterator(); iter.hasNext();) {
			
			Object key = iter.next();
			Object v = jsonObject.get(key);
			if (v instanceof JSONArray) {
				List<Object> list = new ArrayList<Object>();
				JSONArray ja = (JSONArray) v;
				for (Object temp : ja) {
					try {
						// An object element is serialized and parsed again by toMap. Strings,
						// numbers and nested arrays are kept as they are, so [{"a":1}, 2] becomes
						// a list holding a map and 2.
						list.add(temp instanceof JSONObject ? toMap(temp.toString()) : temp);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
				map.put(key.toString(), list);
			} else {
				map.put(key.toString(), v);
			}
		}
		return map;
	}

	/**
	 * Every element must be a JSON object. If any element fails or converts to null, the whole
	 * result is null, while an empty object {} still gives an empty map.
	 */
	public static List<Map<String, Object>> toMapList(Object json) {

		if (isEmpty(json) || "null".equals(json)) {
			return null;
		}
		List<Map<String, Object>> pList = new ArrayList<Map<String, Object>>();
		JSONArray jsonArray = null;
		try {
			jsonArray = JSONArray.fromObject(json);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		JSONObject job;
		Map<String, Object> pMap;
		for (Iterator<JSONObject> iter = jsonArray.iterator(); iter.hasNext();) {
			try {
				// A non-object element fails the implied cast with ClassCastException, which the
				// catch below turns into null.
				job = iter.next();
				pMap = toMap(job);
				if (pMap == null) {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			pList.add(pMap);
		}
		return pList;
	}

	/**
	 * Substitutes each character from one of three tables chosen by its position: indexes 0, 3, 6
	 * use the first, 1, 4, 7 the second, and 2, 5, 8 the third. The same character can therefore
	 * map differently depending on where it stands. A character missing from its table appends the
	 * text "null", because HashMap.get returns null, so the output then grows longer than the
	 * input.
	 */
	public static String remapCodeForward(String content) {
		HashMap<String, String> firstMap = new HashMap<String, String>();
		firstMap.put("C", "0");
		firstMap.put("U", "1");
		firstMap.put("O", "2");
		firstMap.put("H", "3");
		firstMap.put("L", "4");
		firstMap.put("3", "5");
		firstMap.put("8", "6");
		firstMap.put("J", "7");
		firstMap.put("M", "8");
		firstMap.put("Y", "9");
		firstMap.put("5", "A");
		firstMap.put("2", "B");
		firstMap.put("1", "C");
		firstMap.put("I", "D");
		firstMap.put("W", "E");
		firstMap.put("N", "F");

		HashMap<String, String> secondMap = new HashMap<String, String>();
		secondMap.put("D", "0");
		secondMap.put("M", "1");
		secondMap.put("8", "2");
		secondMap.put("A", "3");
		secondMap.put("O", "4");
		secondMap.put("V", "5");
		secondMap.put("Y", "6");
		secondMap.put("L", "7");
		secondMap.put("I", "8");
		secondMap.put("N", "9");
		secondMap.put("J", "A");
		secondMap.put("E", "B");
		secondMap.put("T", "C");
		secondMap.put("H", "D");
		secondMap.put("P", "E");
		secondMap.put("0", "F");

		HashMap<String, String> thirdMap = new HashMap<String, String>();
		thirdMap.put("H", "0");
		thirdMap.put("Y", "1");
		thirdMap.put("R", "2");
		thirdMap.put("S", "3");
		thirdMap.put("D", "4");
		thirdMap.put("T", "5");
		thirdMap.put("A", "6");
		thirdMap.put("F", "7");
		thirdMap.put("L", "8");
		thirdMap.put("8", "9");
		thirdMap.put("U", "A");
		thirdMap.put("V", "B");
		thirdMap.put("W", "C");
		thirdMap.put("I", "D");
		thirdMap.put("2", "E");
		thirdMap.put("9", "F");
		
		// i counts characters from zero, and i % 3 picks the table.
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		for (char ch:content.toCharArray())
		{
			if (i % 3 == 0) {
				buffer.append(firstMap.get(String.valueOf(ch)));
			} else if (i % 3 == 1) {
				buffer.append(secondMap.get(String.valueOf(ch)));
			} else {
				buffer.append(thirdMap.get(String.valueOf(ch)));
			}
			i++;
		}
		return buffer.toString();
	}

	/**
	 * Each table here swaps the keys and values of the matching table in remapCodeForward, and the
	 * same position rule applies. So remapCodeBackward(remapCodeForward(s)) returns s whenever
	 * every character of s is a key of its forward table.
	 */
	public static String remapCodeBackward(String content) {
		HashMap<String, String> firstMap = new HashMap<String, String>();
		firstMap.put("0", "C");
		firstMap.put("1", "U");
		firstMap.put("2", "O");
		firstMap.put("3", "H");
		firstMap.put("4", "L");
		firstMap.put("5", "3");
		firstMap.put("6", "8");
		firstMap.put("7", "J");
		firstMap.put("8", "M");
		firstMap.put("9", "Y");
		firstMap.put("A", "5");
		firstMap.put("B", "2");
		firstMap.put("C", "1");
		firstMap.put("D", "I");
		firstMap.put("E", "W");
		firstMap.put("F", "N");

		HashMap<String, String> secondMap = new HashMap<String, String>();
		secondMap.put("0", "D");
		secondMap.put("1", "M");
		secondMap.put("2", "8");
		secondMap.put("3", "A");
		secondMap.put("4", "O");
		secondMap.put("5", "V");
		secondMap.put("6", "Y");
		secondMap.put("7", "L");
		secondMap.put("8", "I");
		secondMap.put("9", "N");
		secondMap.put("A", "J");
		secondMap.put("B", "E");
		secondMap.put("C", "T");
		secondMap.put("D", "H");
		secondMap.put("E", "P");
		secondMap.put("F", "0");

		HashMap<String, String> thirdMap = new HashMap<String, String>();
		thirdMap.put("0", "H");
		thirdMap.put("1", "Y");
		thirdMap.put("2", "R");
		thirdMap.put("3", "S");
		thirdMap.put("4", "D");
		thirdMap.put("5", "T");
		thirdMap.put("6", "A");
		thirdMap.put("7", "F");
		thirdMap.put("8", "L");
		thirdMap.put("9", "8");
		thirdMap.put("A", "U");
		thirdMap.put("B", "V");
		thirdMap.put("C", "W");
		thirdMap.put("D", "I");
		thirdMap.put("E", "2");
		thirdMap.put("F", "9");
		
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		for (char ch:content.toCharArray())
		{
			if (i % 3 == 0) {
				buffer.append(firstMap.get(String.valueOf(ch)));
			} else if (i % 3 == 1) {
				buffer.append(secondMap.get(String.valueOf(ch)));
			} else {
				buffer.append(thirdMap.get(String.valueOf(ch)));
			}
			i++;
		}

		return buffer.toString();
	}

	/**
	 * Sends content as the raw POST body and hands the response stream to the caller, who must
	 * read and close it. Returns null on any IOException, including an HTTP error status, because
	 * getInputStream throws for those.
	 */
	public static InputStream postForm(String urlString, String content) {
		HttpURLConnection httpurlconnection = null;
		DataOutputStream dataoutputstream = null;
		try {
			URL url = new URL(urlString);
			httpurlconnection = (HttpURLConnection) url.openConnection();
			httpurlconnection.setRequestMethod("POST");
			httpurlconnection.setDoOutput(true);
			dataoutputstream = new DataOutputStream(
					httpurlconnection.getOutputStream());
			// getBytes without a charset uses the platform default encoding, and no Content-Type
			// header is set.
			dataoutputstream.write(content.getBytes());
			dataoutputstream.flush();
			// The body must be fully written before getInputStream, which completes the request
			// and waits for the reply.
			dataoutputstream.close();
			return httpurlconnection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Works like postForm over HTTPS with a fresh SSLContext. A non-https URL fails the
	 * HttpsURLConnection cast, and every failure returns null; only ConnectException is printed.
	 */
	public static InputStream postFormSsl(String urlString, String content) {
		HttpsURLConnection httpurlconnection = null;
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			// default trust managers validate the server certificate chain
			sc.init(null, null, new java.security.SecureRandom());
			URL url = new URL(urlString);
			httpurlconnection = (HttpsURLConnection) url.openConnection();
			httpurlconnection.setSSLSocketFactory(sc.getSocketFactory());
			httpurlconnection.setRequestMethod("POST");
			httpurlconnection.setDoOutput(true);
			httpurlconnection.getOutputStream().write(content.getBytes());
			httpurlconnection.getOutputStream().flush();
			httpurlconnection.getOutputStream().close();
			httpurlconnection.connect();
			return httpurlconnection.getInputStream();
		} catch (ConnectException ce) {
			ce.printStackTrace();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Reads the whole stream as text in the given charset and then closes it. readLine drops line
	 * breaks, so "a\nb" comes back as "ab". Returns null for an unknown charset or a read error.
	 */
	public static String readStream(InputStream input, String charset) {
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(input, charset);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuilder text = new StringBuilder();
		String line = null;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				text.append(line);
			}
			bufferedReader.close();
			reader.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return text.toString();
	}

	/**
	 * Copies every entry into a json-lib JSONObject and returns its JSON text. The put sits in the
	 * loop's update clause, so it runs after the body has fetched the key. A null map throws.
	 */
	public static String toJsonString(Map<?, ?> map) {
		JSONObject jsonObject = new JSONObject();
		Object key;
		for (Iterator iter = map.keySet().iterator(); iter.hasNext(); jsonObject.put(key, map.get(key))) {
			key = iter.next();
		}
		return jsonObject.toString();
	}

	/**
	 * Performs a single RSA operation with the provider's default transformation for "RSA". Input
	 * longer than the key allows throws IllegalBlockSizeException.
	 */
	private static byte[] encryptBlock(byte[] content, PublicKey publickey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, publickey);
		return cipher.doFinal(content);
	}

	/**
	 * URL-encodes content as UTF-8, then encrypts the encoded bytes in chunks of up to 100 bytes
	 * and appends each cipher block as uppercase hex. For example, 250 encoded bytes give blocks
	 * of 100, 100 and 50. On failure the hex gathered so far is returned, which may be empty.
	 */
	public static String encrypt(String content, PublicKey publickey) {
		StringBuffer sb = new StringBuffer(200);
		try {
			String encodeContent = URLEncoder.encode(content, "UTF-8");
			// URL encoding leaves only ASCII characters, so the default-charset getBytes yields
			// one byte per character.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(encodeContent.getBytes());
			int length = 0;
			byte[] middle = new byte[100];
			// A full read encrypts the whole buffer; a short read encrypts only the bytes actually
			// read.
			while ((length = inputStream.read(middle)) > 0) {
				if (length >= 100) {
					sb.append(bytesToHex(encryptBlock(middle, publickey)));
				} else {//最后小于100个字节
					byte[] lastBlock = new byte[length];
					for (int i = 0; i < lastBlock.length; i++) {
						lastBlock[i] = middle[i];
					}
					sb.append(bytesToHex(encryptBlock(lastBlock, publickey)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * 解密原字符串
	 */
	public static String decrypt(String content, PrivateKey privatekey) {
		// Reverses encrypt. It reads the hex text in 256-character chunks, turns each chunk into
		// 128 bytes, RSA-decrypts it, joins the plaintexts and URL-decodes the result. Chunks line
		// up with encrypt's blocks only when each cipher block is 128 bytes, as with a 1024-bit
		// key.
		StringBuffer sb = new StringBuffer(100);
		String result = "";
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
			byte[] middle = new byte[256];
			int length = 0;
			while ((length = inputStream.read(middle)) > 0) {
				// A trailing chunk shorter than 256 characters is skipped.
				if (length >= 256) {
					byte[] block = hexToBytes(middle);
					Cipher cipher = Cipher.getInstance("RSA");
					cipher.init(Cipher.DECRYPT_MODE, privatekey);
					// new String uses the default charset; the decrypted parts are the ASCII of
					// the URL-encoded text.
					sb.append(new String(cipher.doFinal(block)));
				}
			}
			// Decoding once over the joined text restores a %XX escape even when encrypt's
			// 100-byte chunking split it across two blocks.
			result = URLDecoder.decode(sb.toString(), "UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Any failure leaves the empty string as the result.
		return result;
	}

	/**
	 * Produces two uppercase hex digits per byte, unlike the lowercase SignatureUtil.toHex. The &
	 * 0x00ff maps a negative byte into 0..255, so -1 gives "FF", and single digits are padded, so
	 * 10 gives "0A".
	 */
	public static String bytesToHex(byte[] bytes) {
		String hexString = "";
		String one = null;
		for (int i = 0; i < bytes.length; i++) {
			one = Integer.toHexString(bytes[i]&0x00ff);
			if (one.length() == 1) {
				hexString += "0" + one;
			} else {
				hexString += one;
			}
		}
		return hexString.toUpperCase();
	}

	/**
	 * Reads b as ASCII hex characters, two per output byte. An odd length throws
	 * IllegalArgumentException, and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexToBytes(byte[] b) {
		if (b.length % 2 != 0) {
			throw new IllegalArgumentException("长度不是偶数");
		}
		byte[] b2 = new byte[b.length / 2];
		for (int n = 0; n < b.length; n += 2) {
			String item = new String(b, n, 2);
			// parseInt reads "FF" as 255, and the byte cast wraps it to -1.
			b2[n / 2] = ((byte)Integer.parseInt(item, 16));
		}
		return b2;
	}

	/**
	 * The MIME decoder skips line breaks and other non-Base64 characters, so key body text split
	 * across lines decodes. The bytes must form an X.509 SubjectPublicKeyInfo.
	 */
	public static PublicKey parsePublicKey(String base64) {
		try {
			byte[] keyBytes = Base64.getMimeDecoder().decode(base64);
			X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
					keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(x509EncodedKeySpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only through the exception path, because success returns inside the try.
		System.err.println("Not valid public key,Please double check!");
		return null;
	}

	/**
	 * Uses the same decoding as parsePublicKey, but the bytes must be a PKCS#8 private key.
	 * Returns null after printing a message on failure.
	 */
	public static PrivateKey parsePrivateKey(String base64) {
		try {
			byte[] keyBytes = Base64.getMimeDecoder().decode(base64);
			PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
					keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePrivate(pkcs8EncodedKeySpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.err.println("Not valid private key,Please double check!");
		return null;
	}
}
