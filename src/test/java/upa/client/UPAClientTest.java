/*
 * Starts one ApiServerStub over plain HTTP for the whole class, with two freshly generated RSA
 * pairs. The client signs with its own private key and encrypts with the server's public key. The
 * stub holds the other halves, so it can verify and decrypt the request, then pack an echo of what
 * it decoded back for the client. Most tests read the first echoed record to check the reqParam,
 * flags and path the client sent. Failure tests use a port with no listener, one-shot raw sockets
 * that send crafted HTTP answers, or a client holding an unrelated private key.
 */
package upa.client;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import upa.net.ApiUtil;
import upa.stub.ApiServerStub;

/**
 * Runs the client's jobs against the API server stand-in in stubs/, started here with fresh keys.
 */
public class UPAClientTest
{
  /**
   * Kept so that failuresAreReported can make a further pair that the stub does not know.
   */
  private static KeyPairGenerator generator;
  private static String clientKey;
  private static String serverPub;
  private static PrivateKey serverKey;
  /**
   * Its public half lets the stub verify client signatures and encrypt answers; its private half
   * signs the wrongly signed answer in failuresAreReported.
   */
  private static KeyPair clientPair;
  private static ApiServerStub stub;

  @BeforeClass
  public static void startStub() throws Exception
  {
    generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    clientPair = generator.generateKeyPair();
    KeyPair server = generator.generateKeyPair();
    clientKey = base64(clientPair.getPrivate());
    serverPub = base64(server.getPublic());
    serverKey = server.getPrivate();
    // Port 0 lets the system choose a free port, and a null keystore makes the stub serve plain
    // HTTP.
    stub = new ApiServerStub(0, serverKey, clientPair.getPublic(), null, null);
  }

  @AfterClass
  public static void stopStub()
  {
    stub.stop();
  }

  private static String base64(Key key)
  {
    // For RSA keys, getEncoded gives PKCS#8 bytes for the private half and X.509 bytes for the
    // public half; this is the Base64 text that UPAClient's constructor and setters take.
    return Base64.getEncoder().encodeToString(key.getEncoded());
  }

  private static UPAClient client(int port)
  {
    // The stub echoes the request path, so tests that use this client expect "/upa/score".
    UPAClient client = new UPAClient(clientKey, serverPub, "http://127.0.0.1:" + port + "/upa/score");
    client.setDevelopmentId("dev-1");
    return client;
  }

  private static UPAClient client()
  {
    return client(stub.getPort());
  }

  /** What the stand-in decoded from a successful query. */
  private static JSONObject sent(JSONObject result)
  {
    // Checking for 0 first means a failed call fails here instead of failing later on a missing
    // data array.
    assertEquals(0, result.getInt("error_code"));
    return result.getJSONArray("data").getJSONObject(0);
  }

  private static String reqParam(JSONObject result)
  {
    return sent(result).getString("reqParam");
  }

  private static int freePort() throws IOException
  {
    // The socket closes before the method returns, which leaves nothing listening on that port, so
    // a client aimed at it gets a connection failure.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /** Answers one request on server with the given raw HTTP answer. */
  private static void answerOnce(ServerSocket server, String answer)
  {
    // Runs on its own thread so that accept can wait while the test thread makes the client call.
    new Thread(() -> {
      try (Socket socket = server.accept()) {
        // A single read of up to 8192 bytes takes in the request without parsing it.
        socket.getInputStream().read(new byte[8192]);
        socket.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
        // Shutting down output ends the answer. The remaining input is then drained until the
        // client closes, because closing a socket with unread data can send a TCP reset that may
        // discard the answer.
        socket.shutdownOutput();
        socket.getInputStream().readAllBytes();
      } catch (IOException e) {
        // Failures are only printed; the test fails on its own assertion about the client's
        // result.
        e.printStackTrace();
      }
    }).start();
  }

  /** A successful answer carrying content signed by signer and packed for the client. */
  private static JSONObject answered(String content, PrivateKey signer) throws IOException
  {
    // The data field holds content signed by signer and encrypted with the client's public key, as
    // the stub would send it.
    String body = "{\"error_code\":0,\"data\":\"" + ApiServerStub.packed(content, signer, clientPair.getPublic()) + "\"}";
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      answerOnce(server, "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body);
      // The account number does not matter here, because the answer is fixed ahead of time.
      return client(server.getLocalPort()).getUpaScoreByAccountNo("6222");
    }
  }

  @Test
  public void oneValueLookupsSendTheValue()
  {
    JSONObject sent = sent(client().getUpaScoreByAccountNo("6222020200112233445"));
    assertEquals("6222020200112233445", sent.getString("reqParam"));
    assertEquals("json", sent.getString("outputType"));
    assertEquals("dev-1", sent.getString("developmentId"));
    assertEquals("0", sent.getString("md5Flag"));
    assertEquals("0", sent.getString("debugMode"));
    assertEquals("/upa/score", sent.getString("path"));
    // A merchant lookup also sends its single argument unchanged as reqParam.
    assertEquals("M01", reqParam(client().getMerchantByMerchantCode("M01")));
  }

  @Test
  public void md5LookupsSendMd5Flag()
  {
    // true gives md5Flag "1" and false gives "0", and the value itself is sent as given either
    // way.
    assertEquals("1", sent(client().getResultByAccountNo("e10adc3949ba59abbe56e057f20f883e", true)).getString("md5Flag"));
    assertEquals("0", sent(client().getResultByAccountNo("6222020200112233445", false)).getString("md5Flag"));
  }

  @Test
  public void fieldsAreSentJoinedInOrder()
  {
    assertEquals("M01:20261215", reqParam(client().getCommonScoresByMchtCd("M01", "20261215")));
    // An empty argument still keeps its slot, so "6222", "P1", "20261215", "" and "U" join to
    // "6222:P1:20261215::U".
    assertEquals("6222:P1:20261215::U", reqParam(client().getProxyUPAScore("6222", "P1", "20261215", "", "U")));
    assertEquals("M01:mtp:20261215:1", reqParam(client().getDailyProcessByMchtMtpDate("M01", "mtp", "20261215", "1")));
    // The array is joined in the order given and is not sorted.
    assertEquals("c:a:b", reqParam(client().getTransFlowByParam(new String[] { "c", "a", "b" })));
  }

  @Test
  public void emptyRequiredFieldsAnswerWithoutARequest() throws IOException
  {
    // nothing listens here, so a request would answer 10101
    UPAClient offline = client(freePort());
    // Each call returns a message text in error_code instead of 10101, which shows the empty check
    // runs before any connection; null counts as empty in the next call.
    assertEquals("必填参数不可为空", offline.getCommonScoresByAccountNo("", "20261215").getString("error_code"));
    assertEquals("必填参数不可为空", offline.getUniMultiCardScoresByAccountNo("[\"6222\"]", null).getString("error_code"));
    assertEquals("必填参数不可为空", offline.getProxyMerchantUPAScore("M01", "P1", "20261215", "1", "").getString("error_code"));
    assertEquals("必填参数不可为空", offline.getAuthCommonUPAScoreByAccountNo("138", "20261215", "", "1", "U").getString("error_code"));
  }

  @Test
  public void verifyResultRules()
  {
    // An empty card number gets one message. A card number whose other three fields are all null
    // or empty gets a different message.
    assertEquals("卡号不能为空", client().getVerifyResult("1", "", "c", "p").getString("error_code"));
    assertEquals("不能只有卡号非空", client().getVerifyResult(null, "6222", "", null).getString("error_code"));
    // A null field is joined as the text null.
    assertEquals("1:6222:null:p", reqParam(client().getVerifyResult("1", "6222", null, "p")));
  }

  @Test
  public void transFlowSendsTheCurrentMonthAndFixedValues()
  {
    // The expected month is formatted with the same ApiUtil call the client uses.
    String month = ApiUtil.formatNow("yyyyMM");
    // Account lookups add the month and then 6:5:01. The slice variant adds 12:3:02.
    assertEquals("6222:" + month + ":6:5:01", reqParam(client().getTransFlowByAccountNo("6222")));
    assertEquals("138:" + month + ":12:3:02", reqParam(client().getSliceTransFlowByAccountNo("138")));
  }

  @Test
  public void httpsGoesThroughTheTrustedKeystore() throws Exception
  {
    Path keystore = Files.createTempDirectory("upa").resolve("stub.p12");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-validity", "1", "-dname", "CN=127.0.0.1",
        "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit")
        .inheritIO().start();
    assertEquals(0, keytool.waitFor());
    keystore.getParent().toFile().deleteOnExit();
    keystore.toFile().deleteOnExit();
    // These properties only take effect if they are set before the JVM's default SSL context is
    // first built.
    System.setProperty("javax.net.ssl.trustStore", keystore.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    // The same keystore gives the server its key and gives the client its trust.
    ApiServerStub https = new ApiServerStub(0, serverKey, clientPair.getPublic(), keystore.toString(), "changeit");
    try {
      UPAClient client = new UPAClient();
      client.setPrivateKey(clientKey);
      client.setPublicKey(serverPub);
      client.setApiLocation("https://127.0.0.1:" + https.getPort() + "/");
      client.setDebugMode(true);
      JSONObject sent = sent(client.getLotteryByAccountNo("6222"));
      assertEquals("6222", sent.getString("reqParam"));
      assertEquals("1", sent.getString("debugMode"));
      // developmentId was never set, and the echoed value reads back as the text null.
      assertEquals("null", sent.getString("developmentId"));
    } finally {
      https.stop();
    }
  }

  @Test
  public void failuresAreReported() throws Exception
  {
    // This client signs with a key the stub has never seen, so the stub's verify fails. The client
    // then returns the server's error object unchanged.
    UPAClient stranger = new UPAClient(base64(generator.generateKeyPair().getPrivate()), serverPub, "http://127.0.0.1:" + stub.getPort() + "/");
    JSONObject refused = stranger.getUpaScoreByAccountNo("6222");
    assertEquals(10002, refused.getInt("error_code"));
    assertEquals("signature doesn't verify", refused.getString("data"));

    // Client-side failures come back as text codes: 10101 for no listener, 10100 for an empty
    // field array, and 10104 for an array holding one empty string.
    assertEquals("10101", client(freePort()).getUpaScoreByAccountNo("6222").getString("error_code"));
    assertEquals("10100", client().getTransFlowByParam(new String[0]).getString("error_code"));
    assertEquals("10104", client().getTransFlowByParam(new String[] { "" }).getString("error_code"));

    // an answer cut off in mid-body
    try (ServerSocket truncating = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The chunk header promises 0x40 = 64 bytes, but only the 13 characters of {"error_code"
      // arrive before the stream ends, so the client reports 10102.
      answerOnce(truncating, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"error_code\"");
      assertEquals("10102", client(truncating.getLocalPort()).getUpaScoreByAccountNo("6222").getString("error_code"));
    }

    // an answer whose signature doesn't verify against the server's public key
    assertEquals("10103", answered("[{\"score\":700}]", clientPair.getPrivate()).getString("error_code"));
  }

  @Test
  public void answersKeepArraysOfValues() throws IOException
  {
    JSONObject result = answered("[{\"cards\":[\"6222\",\"6223\"]}]", serverKey);
    // A nested array in an answered record is kept, and getString returns it as JSON array text.
    assertEquals("[\"6222\",\"6223\"]", result.getJSONArray("data").getJSONObject(0).getString("cards"));
  }
}
