package com.bea.core.repackaged.springframework.aop.framework;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.bea.core.repackaged.springframework.aop.Advisor;
import com.bea.core.repackaged.springframework.aop.TargetSource;

/** Part of the server stand-in: what a proxy is made of: its target, its interfaces and its advisors, in order. */
public class AdvisedSupport {

  private TargetSource targetSource;
  private final List<Class<?>> interfaces = new ArrayList<Class<?>>();
  private final List<Advisor> advisors = new LinkedList<Advisor>();

  public void setTarget(final Object target) {
    targetSource = () -> target;
  }

  public TargetSource getTargetSource() {
    return targetSource;
  }

  /**
   * Spring skips an interface already listed and rejects a non-interface; this stub adds any
   * class, duplicates included.
   */
  public void addInterface(Class<?> intf) {
    interfaces.add(intf);
  }

  public Class<?>[] getProxiedInterfaces() {
    return interfaces.toArray(new Class<?>[0]);
  }

  public synchronized void addAdvisor(Advisor advisor) {
    advisors.add(advisor);
  }

  public synchronized Advisor[] getAdvisors() {
    return advisors.toArray(new Advisor[0]);
  }

  public synchronized void removeAdvisor(int index) {
    advisors.remove(index);
  }
}
