/*
 * Command-line walk through every client service over one shared CirceConnector. It registers
 * three services under one namespace and token, then encrypts and decrypts, signs and verifies,
 * and digests the last argument. It prints each result and closes the services before the
 * connector.
 */
package com.alibaba.circe.example;

import com.alibaba.circe.client.CirceData;
import com.alibaba.circe.client.CirceDigestData;
import com.alibaba.circe.client.CirceSignData;
import com.alibaba.circe.client.impl.BaseCirceService;
import com.alibaba.circe.client.impl.CirceConnector;
import com.alibaba.circe.client.impl.CirceDigestServiceImpl;
import com.alibaba.circe.client.impl.CirceServiceImpl;
import com.alibaba.circe.client.impl.CirceSignServiceImpl;

/**
 * Encrypts and decrypts, signs and verifies, and digests a text with the keys of a key server.
 */
public class CirceExample {

  public static void main(String[] args) throws Exception {
    // Exactly seven arguments are needed; anything else prints the usage and exits with status 2.
    if (args.length != 7) {
      System.err.println("usage: CirceExample <host:port> <namespace> <token> <cipher key name> "
          + "<sign key name> <digest key name> <text>");
      System.exit(2);
    }
    String text = args[6];

    CirceConnector connector = new CirceConnector();
    connector.setServerAddress(args[0]);
    // The connector is started before any service's init, because init registers through it.
    connector.init();
    CirceServiceImpl circeService = new CirceServiceImpl();
    CirceSignServiceImpl signService = new CirceSignServiceImpl();
    CirceDigestServiceImpl digestService = new CirceDigestServiceImpl();
    BaseCirceService[] services = { circeService, signService, digestService };
    // All three services share the one connector and register with the same namespace and token.
    for (BaseCirceService service : services) {
      service.setCirceConnector(connector);
      service.setNamespace(args[1]);
      service.setToken(args[2]);
      service.init();
    }

    CirceData plainData = new CirceData();
    plainData.setKeyName(args[3]);
    plainData.setText(text);
    plainData.setOutputWithText(true);
    // Because encrypt sets dataWithVersion, the version goes into the cipher text, and decrypt
    // below finds it without being given a version.
    plainData.setDataWithVersion(true);
    String cipherText = circeService.encrypt(plainData).getText();
    System.out.println("cipher text: " + cipherText);

    CirceData secretData = new CirceData();
    secretData.setKeyName(args[3]);
    secretData.setText(cipherText);
    secretData.setOutputWithText(true);
    secretData.setDataWithVersion(true);
    System.out.println("plain text: " + circeService.decrypt(secretData).getText());

    CirceSignData signData = new CirceSignData();
    signData.setKeyName(args[4]);
    signData.setContentText(text);
    signData.setOutputWithText(true);
    // Sign writes the signature into signData itself, as text because outputWithText is set.
    signService.sign(signData);
    System.out.println("signature: " + signData.getSignatureText());

    CirceSignData verifyData = new CirceSignData();
    verifyData.setKeyName(args[4]);
    verifyData.setContentText(text);
    // Verify gets the signature back as text, the form in which sign produced it.
    verifyData.setSignatureText(signData.getSignatureText());
    System.out.println("verified: " + signService.verify(verifyData));

    CirceDigestData digestData = new CirceDigestData();
    digestData.setKeyName(args[5]);
    digestData.setText(text);
    digestData.setOutputWithText(true);
    System.out.println("digest: " + digestService.digest(digestData).getText());

    // The services are closed first so they unregister, and the connector they use is closed last.
    for (BaseCirceService service : services) {
      service.close();
    }
    connector.close();
  }
}
