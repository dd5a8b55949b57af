package weblogic.rmi.extensions.server;

import java.rmi.Remote;

import weblogic.rmi.internal.BasicServerRef;
import weblogic.rmi.internal.StubGenerator;
import weblogic.rmi.internal.StubInfo;

/** Part of the server stand-in: exports a remote object, which gives its stub. */
public class ServerHelper {

  public static Remote exportObject(Remote object) throws Exception {
    BasicServerRef ref = new BasicServerRef(object);
    StubInfo info = new StubInfo(ref, object.getClass().getName() + "_WLStub");
    return (Remote) StubGenerator.getStub(info, object.getClass().getClassLoader());
  }
}
