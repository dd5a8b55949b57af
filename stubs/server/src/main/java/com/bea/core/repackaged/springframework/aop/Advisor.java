package com.bea.core.repackaged.springframework.aop;

import org.aopalliance.aop.Advice;

/** Part of the server stand-in: an advice that a proxy applies to its calls. */
public interface Advisor {
  Advice getAdvice();
}
