package weblogic.ejb.container.timer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import weblogic.ejb.container.deployer.BeanInfoImpl;
import weblogic.ejb.container.interfaces.BeanManager;
import weblogic.ejb.container.internal.MethodDescriptor;
import weblogic.ejb.container.monitoring.EJBTimerRuntimeMBeanImpl;
import weblogic.j2ee.descriptor.TimerBean;

/**
 * Part of the server stand-in: the timers of one bean, kept by id. setup gives it its runtime
 * MBean; start creates the bean's automatic timers (one for each timer of each @Schedule method)
 * unless it holds timers already. A timeout calls the timer's method on the bean's instance.
 */
public class EJBTimerManager {

  private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "EJB timers");
    t.setDaemon(true);
    return t;
  });

  private final BeanManager beanManager;
  private final Map id2EJBTimerMap = new ConcurrentHashMap();
  private final AtomicLong nextId = new AtomicLong();
  private EJBTimerRuntimeMBeanImpl timerRuntimeMBean;

  public EJBTimerManager(BeanManager beanManager) {
    this.beanManager = beanManager;
  }

  public void setup(EJBTimerRuntimeMBeanImpl timerRuntimeMBean) {
    this.timerRuntimeMBean = timerRuntimeMBean;
  }

  public EJBTimerRuntimeMBeanImpl getTimerRuntimeMBean() {
    return timerRuntimeMBean;
  }

  public synchronized void start() {
    if (!id2EJBTimerMap.isEmpty()) {
      return;
    }
    BeanInfoImpl bi = (BeanInfoImpl) beanManager.getBeanInfo();
    for (Iterator it = bi.getAutomaticTimers().entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      MethodDescriptor md = bi.getTimerMethodDescriptor((Method) e.getKey());
      for (Object timerBean : (List) e.getValue()) {
        Long id = nextId.incrementAndGet();
        TimerImpl timer = new TimerImpl(this, id, md, (TimerBean) timerBean);
        id2EJBTimerMap.put(id, timer);
        timer.start(SCHEDULER);
      }
    }
  }

  void remove(Long id) {
    id2EJBTimerMap.remove(id);
  }

  /**
   * Calls the timer's method on the bean's instance, with the timer where the method takes one; a
   * proxied instance (one with interceptors) gets the call through its handler.
   */
  void timeout(TimerImpl timer, MethodDescriptor md) throws Throwable {
    Thread.currentThread().setContextClassLoader(beanManager.getBeanInfo().getBeanClass().getClassLoader());
    Method m = md.getMethod();
    m.setAccessible(true);
    Object bean = beanManager.getBeanInstance();
    Object[] args = m.getParameterTypes().length == 1 ? new Object[] {timer} : new Object[0];
    if (Proxy.isProxyClass(bean.getClass())) {
      Proxy.getInvocationHandler(bean).invoke(bean, m, args);
    } else {
      m.invoke(bean, args);
    }
    timerRuntimeMBean.incrementTimeoutCount();
  }
}
