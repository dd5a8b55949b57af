package com.bea.core.repackaged.springframework.aop;

/** Part of the server stand-in: the object a proxy calls through to. */
public interface TargetSource {
  Object getTarget() throws Exception;
}
