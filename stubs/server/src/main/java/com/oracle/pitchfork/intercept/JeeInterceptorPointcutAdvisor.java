package com.oracle.pitchfork.intercept;

import com.bea.core.repackaged.springframework.aop.Advisor;

/** Part of the server stand-in: the advisor of one interceptor method (on every method of the component). */
public class JeeInterceptorPointcutAdvisor implements Advisor {

  private final JeeInterceptorInterceptor advice;

  public JeeInterceptorPointcutAdvisor(JeeInterceptorInterceptor advice) {
    this.advice = advice;
  }

  public JeeInterceptorInterceptor getAdvice() {
    return advice;
  }
}
