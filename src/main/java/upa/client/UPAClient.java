/*
 * Sends signed, encrypted queries to a remote service over an HTTP form post and returns the
 * decoded result as a JSONObject. Each public query method packs its arguments into a String
 * array, and some first check that required values are non-empty; every one then calls
 * executeQuery. executeQuery joins the values with colons. buildQuery signs a small JSON payload
 * with the private key and encrypts it with the public key, and the form is posted over SSL or
 * plain HTTP depending on the scheme of apiLocation. On a zero error_code, getResponseContent
 * decrypts the reply with the same private key and checks its signature with the same public key
 * before the rows are returned. The keys, developmentId, apiLocation and debugMode are plain
 * mutable fields read on every call, so they must be set before querying.
 */
package upa.client;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import upa.crypto.SignatureUtil;
import upa.net.ApiUtil;

public class UPAClient
{
  /**
   * Key strings are parsed again on every request rather than once, so a setter change takes
   * effect on the next call.
   */
  private String privateKey;
  private String publicKey;
  private String developmentId;
  /**
   * Defaults to an empty string rather than null, so the startsWith check in executeQuery works
   * before setApiLocation is called.
   */
  private String apiLocation = "";

  private boolean debugMode = false;

  /**
   * Leaves both keys and developmentId null; without keys, buildQuery skips signing and
   * encryption, and a null developmentId is appended as the text "null".
   */
  public UPAClient()
  {
  }

  public UPAClient(String privateKey, String publicKey)
  {
    this.privateKey = privateKey;
    this.publicKey = publicKey;
  }

  public UPAClient(String privateKey, String publicKey, String apiLocation)
  {
    this.privateKey = privateKey;
    this.publicKey = publicKey;
    this.apiLocation = apiLocation;
  }

  public JSONObject getYLTScoreByAccountNo(String bankCardNo)
  {
    // Nothing in a request names the calling method: only the joined values, their count and the
    // md5 flag reach the server. Many single-argument methods below therefore send identical
    // requests.
    return executeQuery(new String[] { bankCardNo }, false);
  }

  public JSONObject getResultByAccountNo(String custNo, boolean md5Flag)
  {
    return executeQuery(new String[] { custNo }, md5Flag);
  }

  public JSONObject getCommonScoresByAccountNo(String custno, String timeStamp)
  {
    JSONObject error = new JSONObject();
    // Returns a local error object with the Chinese message "required parameters cannot be empty"
    // instead of a numeric code, and no request is sent.
    if ((ApiUtil.isEmpty(custno)) || (ApiUtil.isEmpty(timeStamp))) {
      error.put("error_code", "必填参数不可为空");
      return error;
    }
    return executeQuery(new String[] { custno, timeStamp }, false);
  }

  public JSONObject getDailyProcessByMchtMtpDate(String phone, String mtp, String date, String type)
  {
    return executeQuery(new String[] { phone, mtp, date, type }, false);
  }

  public JSONObject getProxyUPAScore(String accountno, String productcode, String timeStamp, String asynFlag, String uniflag) {
    JSONObject error = new JSONObject();
    if ((ApiUtil.isEmpty(accountno)) || (ApiUtil.isEmpty(productcode)) || (ApiUtil.isEmpty(timeStamp)) || (ApiUtil.isEmpty(uniflag))) {
      error.put("error_code", "必填参数不可为空");
      return error;
    }
    // asynFlag is not in the required check, so it may be null or empty; a null element is joined
    // as the text "null".
    return executeQuery(new String[] { accountno, productcode, timeStamp, asynFlag, uniflag }, false);
  }

  public JSONObject getProxyMerchantUPAScore(String mchtCd, String productcode, String timeStamp, String asynFlag, String uniflag)
  {
    JSONObject error = new JSONObject();
    // Only mchtCd, productcode and uniflag are checked here; timeStamp and asynFlag pass through
    // unchecked.
    if ((ApiUtil.isEmpty(mchtCd)) || (ApiUtil.isEmpty(productcode)) || (ApiUtil.isEmpty(uniflag))) {
      error.put("error_code", "必填参数不可为空");
      return error;
    }
    return executeQuery(new String[] { mchtCd, productcode, timeStamp, asynFlag, uniflag }, false);
  }

  public JSONObject getUpaScoreByAccountNo(String bankCardNo)
  {
    return executeQuery(new String[] { bankCardNo }, false);
  }

  public JSONObject getExtraUPAScoreByAccountNo(String custno)
  {
    return executeQuery(new String[] { custno }, false);
  }

  public JSONObject getSwUPAScoreByAccountNo(String cardno)
  {
    return executeQuery(new String[] { cardno }, false);
  }

  public JSONObject getAuthCommonUPAScoreByAccountNo(String phoneNum, String timeStamp, String apptype, String asynFlag, String uniflag)
  {
    JSONObject error = new JSONObject();
    if ((ApiUtil.isEmpty(phoneNum)) || (ApiUtil.isEmpty(timeStamp)) || (ApiUtil.isEmpty(apptype)) || (ApiUtil.isEmpty(uniflag))) {
      error.put("error_code", "必填参数不可为空");
      return error;
    }
    return executeQuery(new String[] { phoneNum, timeStamp, apptype, asynFlag, uniflag }, false);
  }

  public JSONObject getCommonScoresByMchtCd(String mchtCd, String timeStamp)
  {
    JSONObject error = new JSONObject();
    if ((ApiUtil.isEmpty(mchtCd)) || (ApiUtil.isEmpty(timeStamp))) {
      error.put("error_code", "必填参数不可为空");
      return error;
    }
    return executeQuery(new String[] { mchtCd, timeStamp }, false);
  }

  public JSONObject getUniProxyScoresByAccountNo(String phoneNum, String timeStamp)
  {
    JSONObject error = new JSONObject();
    if ((ApiUtil.isEmpty(phoneNum)) || (ApiUtil.isEmpty(timeStamp))) {
      error.put("error_code", "必填参数不可为空");
      return error;
    }
    return executeQuery(new String[] { phoneNum, timeStamp }, false);
  }

  public JSONObject getSpUPAScoreByAccountNo(String accountNo)
  {
    return executeQuery(new String[] { accountNo }, false);
  }

  public JSONObject getSpMerchantUPAScoreByMchtCode(String mchtCode)
  {
    return executeQuery(new String[] { mchtCode }, false);
  }

  public JSONObject getBhUPAScoreByAccountNo(String accountNo)
  {
    return executeQuery(new String[] { accountNo }, false);
  }

  public JSONObject getBhMerchantUPAScoreByMchtCode(String mchtCode)
  {
    return executeQuery(new String[] { mchtCode }, false);
  }

  /**
   * Identical to getUpaScoreByAccountNo except md5Flag is sent as "1".
   */
  public JSONObject getUpaScoreByAccountNoMd5(String accountNo)
  {
    return executeQuery(new String[] { accountNo }, true);
  }

  public JSONObject getJdUpaScoreByAccountNo(String accountNo)
  {
    return executeQuery(new String[] { accountNo }, false);
  }

  public JSONObject getJdUpaScoreByAccountNoMd5(String accountNo)
  {
    return executeQuery(new String[] { accountNo }, true);
  }

  public JSONObject getVerifyResult(String verify_type, String value, String verify_channel, String partner_no)
  {
    JSONObject error = new JSONObject();
    // value is mandatory; beyond it, at least one of verify_type, verify_channel or partner_no
    // must be non-empty. For example, ("", "6222…", "", "") is rejected with the second message.
    if (ApiUtil.isEmpty(value)) {
      error.put("error_code", "卡号不能为空");
      return error;
    }
    if ((ApiUtil.isEmpty(verify_type)) && (ApiUtil.isEmpty(verify_channel)) && (ApiUtil.isEmpty(partner_no))) {
      error.put("error_code", "不能只有卡号非空");
      return error;
    }
    return executeQuery(new String[] { verify_type, value, verify_channel, partner_no }, false);
  }

  public JSONObject getBbUpaScoreByAccountNo(String accountNo)
  {
    return executeQuery(new String[] { accountNo }, false);
  }

  public JSONObject getMerchantByMerchantCode(String mchtCode)
  {
    return executeQuery(new String[] { mchtCode }, false);
  }

  public JSONObject getBmMerchantVarsByMerchantCode(String mchtCode)
  {
    return executeQuery(new String[] { mchtCode }, false);
  }

  public JSONObject getBmCardVarsByAccountNo(String accountNo)
  {
    return executeQuery(new String[] { accountNo }, false);
  }

  public JSONObject getBmCardVarsByAccountNoMd5(String accountNo)
  {
    return executeQuery(new String[] { accountNo }, true);
  }

  public JSONObject getLotteryByAccountNo(String accountNo)
  {
    return executeQuery(new String[] { accountNo }, false);
  }

  public JSONObject getLotteryByAccountNoMd5(String accountNo)
  {
    return executeQuery(new String[] { accountNo }, true);
  }

  public JSONObject getTransFlowByAccountNo(String accountNo)
  {
    // Uses the current year and month as six digits, so the request changes when the month rolls
    // over; the three trailing constants are sent unchanged.
    String beginDate = ApiUtil.formatNow("yyyyMM");
    return executeQuery(new String[] { accountNo, beginDate, "6", "5", "01" }, false);
  }

  public JSONObject getTransFlowByAccountNoMd5(String accountNo)
  {
    String beginDate = ApiUtil.formatNow("yyyyMM");
    return executeQuery(new String[] { accountNo, beginDate, "6", "5", "01" }, true);
  }

  public JSONObject getSliceTransFlowByAccountNo(String phoneNum)
  {
    String beginDate = ApiUtil.formatNow("yyyyMM");
    // Same shape as getTransFlowByAccountNo but with different fixed trailing values.
    return executeQuery(new String[] { phoneNum, beginDate, "12", "3", "02" }, false);
  }

  public JSONObject getTransFlowByParam(String[] param)
  {
    // The caller supplies the whole positional array and is responsible for its order and count.
    return executeQuery(param, false);
  }

  public JSONObject getTransFlowByParamMd5(String[] param)
  {
    return executeQuery(param, true);
  }

  public JSONObject getUniMultiCardScoresByAccountNo(String jsonPlatNos, String timeStamp)
  {
    if ((ApiUtil.isEmpty(jsonPlatNos)) || (ApiUtil.isEmpty(timeStamp))) {
      JSONObject error = new JSONObject();
      error.put("error_code", "必填参数不可为空");
      return error;
    }
    return executeQuery(new String[] { jsonPlatNos, timeStamp }, false);
  }

  private JSONObject executeQuery(String[] param, boolean md5)
  {
    // This object is the method's single result container on both failure and success, despite its
    // name.
    JSONObject error = new JSONObject();

    StringBuffer sb = new StringBuffer();
    // Local failures use fixed codes: 10100 for empty input, 10104 for no query, 10101 for no
    // response stream, 10102 for an unreadable stream and 10103 for a parse or verification
    // failure.
    if (ApiUtil.isEmpty(param) || param.length == 0) {
      System.err.print("type is NULL or param is NULL");
      error.put("error_code", "10100");
      return error;
    }

    // parameters are sent as one colon-separated string
    for (int i = 0; i < param.length; i++) {
      sb.append(param[i]).append(":");
    }

    // Because the array is non-empty, at least one trailing colon exists to delete. For example,
    // {"a","b"} builds "a:b:" and becomes "a:b". A value that itself contains a colon is not
    // escaped.
    String reqParam = sb.deleteCharAt(sb.lastIndexOf(":")).toString();

    // Booleans become the form strings "1" or "0"; outputType is always "json" here, so buildQuery
    // only returns null for empty content.
    String query = buildQuery(reqParam, "json", this.privateKey, this.publicKey, this.developmentId, this.debugMode ? "1" : "0", md5 ? "1" : "0");

    if (ApiUtil.isEmpty(query)) {
      System.err.println("request URL is NULL");
      error.put("error_code", "10104");
      return error;
    }

    InputStream response = null;
    if (this.apiLocation.startsWith("https://"))
      response = ApiUtil.postFormSsl(this.apiLocation, query);
    else {
      response = ApiUtil.postForm(this.apiLocation, query);
    }
    if (response == null) {
      System.err.println("connect error, please check your connection!");
      error.put("error_code", "10101");
      return error;
    }

    String result = ApiUtil.readStream(response, "utf-8");

    if (result == null) {
      System.err.println("connect error, please check your connection.");
      error.put("error_code", "10102");
      return error;
    }

    Map<String, Object> resp = null;
    try {
      resp = ApiUtil.toMap(result);
    } catch (Exception e) {
      e.printStackTrace();
      error.put("error_code", "10103");
      return error;
    }
    // Assumes the response map has an error_code that parses as an integer. A non-zero server code
    // is copied through together with its raw data, with no decryption.
    if (Integer.parseInt(resp.get("error_code").toString()) != 0) {
      error.put("error_code", resp.get("error_code"));
      error.put("data", resp.get("data"));
    } else {
      String data = resp.get("data").toString();
      // The encrypted data field is decoded here. A null result means decryption output failed the
      // split or signature check, or could not be read as a list.
      List<Map<String, Object>> list = getResponseContent(data, this.privateKey, this.publicKey);
      if (list == null) {
        System.err.println("response can't be verified or read");
        error.put("error_code", "10103");
        return error;
      }

      // The verified list is serialized back to a JSON array string, so callers receive data as a
      // string and not as a nested array.
      String dataObj = JSONArray.fromObject(list).toString();
      error.put("error_code", 0);
      error.put("data", dataObj);
    }

    return error;
  }

  /**
   * Static and stateless; every value it needs is passed in by executeQuery.
   */
  private static String buildQuery(String content, String outputType, String privateKey, String publicKey, String developmentId, String debugMode, String md5Flag)
  {
    String query = null;
    if ((!ApiUtil.isEmpty(content)) && (!ApiUtil.isEmpty(outputType))) {
      StringBuffer sb = new StringBuffer();
      Map<String, String> map = new HashMap<>();
      map.put("reqParam", content);
      map.put("outputType", outputType);

      // Only reqParam and outputType are signed. developmentId, debugMode and md5Flag are appended
      // in clear afterwards and are not covered by the signature.
      String mapString = ApiUtil.toJsonString(map);
      String signature = null;
      // If either key string is empty, signature stays null and that null is what goes through the
      // remap step.
      if ((!ApiUtil.isEmpty(mapString)) && (!ApiUtil.isEmpty(privateKey)) && (!ApiUtil.isEmpty(publicKey))) {
        PrivateKey rsaPrivateKey = ApiUtil.parsePrivateKey(privateKey);
        PublicKey rsaPublicKey = ApiUtil.parsePublicKey(publicKey);

        // sign the payload with our private key, then encrypt "payload|signature" with the server's public key
        signature = SignatureUtil.toHex(SignatureUtil.sign(mapString, rsaPrivateKey));
        signature = ApiUtil.encrypt(mapString + "|" + signature, rsaPublicKey);
      }
      // Outgoing ciphertext goes through remapCodeBackward; incoming data in getResponseContent
      // goes through remapCodeForward, so the two steps are paired.
      signature = ApiUtil.remapCodeBackward(signature);
      sb.append("query=");
      sb.append(signature);
      sb.append("&developmentId=");
      sb.append(developmentId);
      sb.append("&debugMode=");
      sb.append(debugMode);
      sb.append("&md5Flag=");
      sb.append(md5Flag);
      query = sb.toString();
    } else {
      return null;
    }

    return query;
  }

  private List<Map<String, Object>> getResponseContent(String data, String privateKey, String publicKey)
  {
    // Reverses the transport encoding applied by the server before RSA decryption can run.
    String encryptStr = ApiUtil.remapCodeForward(data);

    PrivateKey rsaPrivateKey = ApiUtil.parsePrivateKey(privateKey);
    PublicKey rsaPublicKey = ApiUtil.parsePublicKey(publicKey);

    // Uses the client private key, mirroring buildQuery, which encrypts with the public key.
    String msg = ApiUtil.decrypt(encryptStr, rsaPrivateKey);

    // decrypted message is "content|signature"; the hex signature holds no '|', so split at the last one
    String[] resultContents = msg.split("\\|(?=[^|]*$)");

    String content = null;
    // Requires exactly two parts. A message with no pipe splits into one element and is rejected,
    // while pipes inside content survive: "x|y|ab12" yields content "x|y".
    if (resultContents.length == 2 && SignatureUtil.verify(resultContents[0], resultContents[1], rsaPublicKey)) {
      content = resultContents[0];
    }
    // If verification fails, content stays null and toMapList returns null.
    return ApiUtil.toMapList(content);
  }

  /**
   * Setters take effect on the next query; nothing is cached between calls.
   */
  public void setPrivateKey(String privateKey)
  {
    this.privateKey = privateKey;
  }

  public void setPublicKey(String publicKey)
  {
    this.publicKey = publicKey;
  }

  public void setDevelopmentId(String developmentId)
  {
    this.developmentId = developmentId;
  }

  public void setApiLocation(String apiLocation) {
    this.apiLocation = apiLocation;
  }

  /**
   * Sent as debugMode=1 or 0 on every request; the client itself behaves the same either way.
   */
  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }
}
