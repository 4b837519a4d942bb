/*
 * Runs the client services end to end against a KeyServer on loopback that reads a key file
 * written into a temporary folder. Each test starts its own server and connector. The connector()
 * helper records every connector it makes, so stopServer closes them all before stopping the
 * server. The tests cover registration, encryption by version and by date, signing, digesting,
 * picking up a key added to the file, and the monitor report.
 */
package com.alibaba.circe.client.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.circe.client.CirceData;
import com.alibaba.circe.client.CirceDigestData;
import com.alibaba.circe.client.CirceServiceException;
import com.alibaba.circe.client.CirceSignData;
import com.alibaba.circe.client.CirceUtils;
import com.alibaba.circe.internal.transfer.KeyBox;
import com.alibaba.circe.internal.transfer.KeySuit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import keyserver.KeyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client jobs, against the key server stand-in on a free loopback port.
 */
public class ClientJobsTest {

  private static final String NS = "ns";
  private static final String TOKEN = "tok";
  /**
   * The spaces on both sides separate the class name from the version before it and the dates
   * after it when the key lines are joined.
   */
  private static final String AES = " com.alibaba.circe.algorithm.AesAlgorithm ";
  /**
   * Hex of the only key written into the file. The digest test rebuilds this key to compute the
   * expected HMAC on its own.
   */
  private static final String MD5_KEY = "0102030405060708090a0b0c0d0e0f10";
  private static final byte[] BYTES = "some bytes".getBytes(StandardCharsets.UTF_8);

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File dataFile;
  private KeyServer server;
  private final List<CirceConnector> connectors = new ArrayList<CirceConnector>();
  private CirceConnector connector;

  @Before
  public void startServer() throws Exception {
    // The dates are set relative to now: aes version 3 takes effect an hour from now, and expired
    // version 1 expired an hour ago.
    long now = System.currentTimeMillis();
    String prefix = NS + " " + TOKEN + " ";
    dataFile = folder.newFile("keys.txt");
    // Each line holds namespace, token, key name, version, algorithm class, effective and expiry
    // dates, and for md5 a key. With version 3 not yet in effect, the current aes version is 2.
    Files.write(dataFile.toPath(), (prefix + "aes 1" + AES + "- -\n"
        + prefix + "aes 2" + AES + "- -\n"
        + prefix + "aes 3" + AES + (now + 3600000) + " -\n"
        + prefix + "expired 1" + AES + "- " + (now - 3600000) + "\n"
        + prefix + "expired 2" + AES + "- -\n"
        + prefix + "dsa 1 com.alibaba.circe.algorithm.DsaAlgorithm - -\n"
        + prefix + "md5 1 com.alibaba.circe.algorithm.HmacMd5Algorithm - - " + MD5_KEY + "\n")
        .getBytes(StandardCharsets.UTF_8));
    // Port 0 lets the server take a free port, which getPort reports back.
    server = new KeyServer(dataFile, 0);
    server.start();
    connector = connector();
  }

  @After
  public void stopServer() throws Exception {
    for (CirceConnector each : connectors) {
      each.close();
    }
    server.stop();
  }

  private CirceConnector connector() throws Exception {
    CirceConnector each = new CirceConnector();
    each.setServerAddress("127.0.0.1:" + server.getPort());
    // A short interval, so that the refresh test sees the appended version within its ten-second
    // wait.
    each.setInterval(1);
    each.init();
    connectors.add(each);
    return each;
  }

  /**
   * Sets connector, namespace and token before init, because init registers with the connector
   * using them.
   */
  private static <T extends BaseCirceService> T service(T service, CirceConnector connector, String namespace,
      String token) throws CirceServiceException {
    service.setCirceConnector(connector);
    service.setNamespace(namespace);
    service.setToken(token);
    service.init();
    return service;
  }

  private <T extends BaseCirceService> T service(T service) throws CirceServiceException {
    return service(service, connector, NS, TOKEN);
  }

  private static CirceData data(String keyName, Integer version, byte[] bytes, String text) {
    CirceData data = new CirceData();
    data.setKeyName(keyName);
    data.setVersion(version);
    data.setBytes(bytes);
    data.setText(text);
    return data;
  }

  private interface Call {
    void run() throws Exception;
  }

  /**
   * Passes only on a CirceServiceException whose message contains the reason. Any other exception
   * propagates and fails the test.
   */
  private static void assertRefused(String reason, Call call) throws Exception {
    try {
      call.run();
      fail("not refused: " + reason);
    } catch (CirceServiceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(reason));
    }
  }

  @Test
  public void registerFetchesKeysRefusesWrongTokenAndUnknownNamespaceAndCloseUnregisters() throws Exception {
    CirceServiceImpl service = service(new CirceServiceImpl());
    // A successful init leaves the fetched suit for this namespace and token, with its aes chain,
    // in the connector.
    assertNotNull(connector.getKeySuit(NS, TOKEN).getKeyChain("aes"));

    final CirceConnector other = connector();
    assertRefused("token of namespace(ns) is wrong", () -> service(new CirceServiceImpl(), other, NS, "bad"));
    assertRefused("namespace(nowhere) is unknown", () -> service(new CirceServiceImpl(), other, "nowhere", TOKEN));
    service(new CirceServiceImpl(), other, NS, TOKEN);

    // Closing the service unregisters it, and the connector drops the suit.
    service.close();
    assertNull(connector.getKeySuit(NS, TOKEN));
  }

  @Test
  public void encryptAndDecryptByVersionAndDates() throws Exception {
    final CirceServiceImpl service = service(new CirceServiceImpl());
    CirceData plain = data("aes", null, null, "hello");
    plain.setOutputWithText(true);
    plain.setDataWithVersion(true);
    CirceData secret = service.encrypt(plain);
    // Version 3 is not yet in effect, so encrypt picks version 2.
    assertEquals(Integer.valueOf(2), secret.getVersion());
    // No version is given; with dataWithVersion set, decrypt reads it from the cipher text.
    CirceData input = data("aes", null, null, secret.getText());
    input.setOutputWithText(true);
    input.setDataWithVersion(true);
    assertEquals("hello", service.decrypt(input).getText());

    // Version 1 is named explicitly, and with outputWithText false both calls take and return
    // bytes.
    byte[] olderSecret = service.encrypt(data("aes", 1, BYTES, null)).getBytes();
    assertArrayEquals(BYTES, service.decrypt(data("aes", 1, olderSecret, null)).getBytes());

    // The expected messages keep the service's own spelling, so they must change if the service
    // text changes.
    assertRefused("before effetive date", () -> service.encrypt(data("aes", 3, BYTES, null)));
    // The date check refuses the call, so the 16 zero bytes are never decrypted.
    assertRefused("beyond the expiry date", () -> service.decrypt(data("expired", 1, new byte[16], null)));
    // Input with both bytes and text is refused before any key is used.
    assertRefused("Both member bytes and memeber text", () -> service.encrypt(data("aes", null, BYTES, "hello")));
  }

  @Test
  public void signatureVerifiesOnlyForItsContent() throws Exception {
    CirceSignServiceImpl service = service(new CirceSignServiceImpl());
    CirceSignData signData = new CirceSignData();
    signData.setKeyName("dsa");
    signData.setContentText("content");
    signData.setDataWithVersion(true);
    service.sign(signData);
    for (String content : new String[] { "content", "altered" }) {
      CirceSignData verifyData = new CirceSignData();
      verifyData.setKeyName("dsa");
      verifyData.setContentText(content);
      // The signature is read back from signData, which sign filled in.
      verifyData.setSignatureBytes(signData.getSignatureBytes());
      verifyData.setDataWithVersion(true);
      // Verify must be true for the original content and false for the altered one.
      assertEquals(content.equals("content"), service.verify(verifyData));
    }
  }

  @Test
  public void digestIsHmacMd5UnderTheFilesKey() throws Exception {
    CirceDigestData digestData = new CirceDigestData();
    digestData.setKeyName("md5");
    digestData.setText("hello");
    // With outputWithText false, the digest comes back as bytes.
    byte[] digest = service(new CirceDigestServiceImpl()).digest(digestData).getBytes();
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(CirceUtils.hexString2Bytes(MD5_KEY), "HmacMD5"));
    assertArrayEquals(mac.doFinal("hello".getBytes(StandardCharsets.UTF_8)), digest);
  }

  @Test
  public void refreshTakesAVersionAddedToTheDataFile() throws Exception {
    CirceServiceImpl service = service(new CirceServiceImpl());
    // Appends version 4 with no dates while the service is running.
    Files.write(dataFile.toPath(), (NS + " " + TOKEN + " aes 4" + AES + "- -\n").getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.APPEND);
    // Polls every 200 ms for up to ten seconds, until a refresh makes version 4 the current
    // version that encrypt uses.
    long deadline = System.currentTimeMillis() + 10000;
    int version = 0;
    while (version != 4 && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
      version = service.encrypt(data("aes", null, BYTES, null)).getVersion();
    }
    assertEquals(4, version);
  }

  @Test
  public void serverHoldsMonitorDataNamingTheRegisteredNamespace() throws Exception {
    service(new CirceServiceImpl());
    // The first report posted to the server, keyed by monitor_data, monitor_host, monitor_ip and
    // monitor_time.
    Map<String, String> posted = server.getMonitorData().get(0);
    // On the first fetch, this namespace's suit is new, so the report lists it as "ns:" followed
    // by its time.
    assertTrue(posted.get("monitor_data").startsWith(NS + ":"));
    assertNotNull(posted.get("monitor_host"));
    assertNotNull(posted.get("monitor_ip"));
    assertNotNull(posted.get("monitor_time"));
  }

  @Test
  public void monitorDataListsOnlyNewOrChangedSuits() {
    KeyBox old = new KeyBox();
    KeyBox fetched = new KeyBox();
    for (KeyBox box : new KeyBox[] { old, fetched }) {
      KeySuit suit = new KeySuit();
      suit.setModified(1000L);
      box.getKeySuitMap().put("same", suit);
    }
    // Both boxes hold "same" with modified 1000, so nothing is listed and the result is the empty
    // string.
    assertEquals("", MonitorDataUtil.generateMonitorData(old, fetched));
    // "same" now differs from the old box, and "new" is missing from it, so both must be listed.
    fetched.getKeySuit("same").setModified(2000L);
    fetched.getKeySuitMap().put("new", new KeySuit());
    String data = MonitorDataUtil.generateMonitorData(old, fetched);
    assertTrue(data, data.contains("same:") && data.contains("new:"));
  }
}
