package weblogic.ejb.container.metadata;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Remote;
import javax.ejb.Schedule;
import javax.ejb.ScheduleExpression;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.interceptor.Interceptors;

import weblogic.ejb.spi.EjbDescriptorBean;
import weblogic.j2ee.descriptor.AssemblyDescriptorBean;
import weblogic.j2ee.descriptor.ContainerTransactionBean;
import weblogic.j2ee.descriptor.EjbLocalRefBeanImpl;
import weblogic.j2ee.descriptor.EnterpriseBeansBean;
import weblogic.j2ee.descriptor.InterceptorBindingBean;
import weblogic.j2ee.descriptor.MethodBean;
import weblogic.j2ee.descriptor.SessionBeanBean;
import weblogic.j2ee.descriptor.TimerBean;

/**
 * Part of the server stand-in: fills ejb-jar from the bean classes' annotations: the session beans,
 * their business interfaces, EJB references, transaction attributes (where ejb-jar has none for the
 * method), interceptors and timers.
 */
public class EjbAnnotationProcessor {

  private final ClassLoader cl;
  private final EjbDescriptorBean desc;

  public EjbAnnotationProcessor(ClassLoader cl, EjbDescriptorBean desc) {
    this.cl = cl;
    this.desc = desc;
  }

  public void processAnnotations(Set classes) throws ClassNotFoundException {
    EnterpriseBeansBean beans = desc.getEjbJarBean().getEnterpriseBeans();
    AssemblyDescriptorBean ad = desc.getEjbJarBean().getAssemblyDescriptor();
    for (Iterator it = classes.iterator(); it.hasNext(); ) {
      Class beanClass = (Class) it.next();
      String ejbName = ejbName(beanClass);
      SessionBeanBean session = beans.lookupSession(ejbName);
      if (session == null) {
        session = beans.createSession(ejbName);
      }
      session.setEjbClass(beanClass.getName());
      session.setSessionType(beanClass.isAnnotationPresent(Stateless.class) ? "Stateless"
          : beanClass.isAnnotationPresent(Stateful.class) ? "Stateful" : "Singleton");
      processSessionAnnotations(session, beanClass);
      processEjbAnnotations(session, beanClass);
      Set methods = getBusinessMethods(beanClass, getBusinessInterfaces(getInterfaceNames(session)), session);
      processTransactionAttributes(ejbName, methods, ad);
      processMethodPermissions(ejbName, methods, ad);
      processInterceptorBindings(beanClass, ejbName, session, ad);
      processScheduleAnnotations(session, beanClass);
    }
  }

  private static String ejbName(Class beanClass) {
    Stateless stateless = (Stateless) beanClass.getAnnotation(Stateless.class);
    Stateful stateful = (Stateful) beanClass.getAnnotation(Stateful.class);
    // The name of @Singleton is never read, and any class without @Stateless or @Stateful becomes
    // a singleton. A singleton is therefore always named after its simple class name. Under the
    // EJB specification, the annotation's name element names the bean.
    String name = stateless != null ? stateless.name() : stateful != null ? stateful.name() : "";
    return name.isEmpty() ? beanClass.getSimpleName() : name;
  }

  /** The business interfaces: those ejb-jar names, else the bean class's interfaces (@Remote ones remote). */
  private void processSessionAnnotations(SessionBeanBean session, Class beanClass) {
    if (session.getBusinessLocals().length > 0 || session.getBusinessRemotes().length > 0) {
      return;
    }
    // Every interface that the class implements is taken. The EJB specification leaves out
    // java.io.Serializable, java.io.Externalizable and javax.ejb interfaces, and it also reads
    // @Local and @Remote on the bean class.
    for (Class iface : beanClass.getInterfaces()) {
      if (iface.isAnnotationPresent(Remote.class)) {
        session.addBusinessRemote(iface.getName());
      } else {
        session.addBusinessLocal(iface.getName());
      }
    }
  }

  /** Each @EJB field is an ejb-local-ref (name: the annotation's, else class/field) injected into the field. */
  private void processEjbAnnotations(SessionBeanBean session, Class beanClass) {
    // Only fields are read. @EJB on a setter method or on the class, which the specification
    // allows, adds no reference here.
    for (Field field : beanClass.getDeclaredFields()) {
      EJB ejb = field.getAnnotation(EJB.class);
      if (ejb != null) {
        session.addEjbLocalRef(new EjbLocalRefBeanImpl(ejb, field));
      }
    }
  }

  private String[] getInterfaceNames(SessionBeanBean session) {
    Set<String> names = new HashSet<String>();
    for (String name : session.getBusinessLocals()) {
      names.add(name);
    }
    for (String name : session.getBusinessRemotes()) {
      names.add(name);
    }
    return names.toArray(new String[0]);
  }

  private Set getBusinessInterfaces(String[] names) throws ClassNotFoundException {
    Set<Class<?>> result = new HashSet<Class<?>>();
    for (String name : names) {
      result.add(cl.loadClass(name));
    }
    return result;
  }

  /** The bean class's methods that implement a business interface method. */
  private Set getBusinessMethods(Class beanClass, Set ifaces, SessionBeanBean session) {
    Set<Method> result = new HashSet<Method>();
    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {
      for (Method m : ((Class) it.next()).getMethods()) {
        try {
          result.add(beanClass.getMethod(m.getName(), m.getParameterTypes()));
        } catch (NoSuchMethodException e) {
          // not implemented by the bean class: no business method
        }
      }
    }
    return result;
  }

  private void processTransactionAttributes(String ejbName, Set methods, AssemblyDescriptorBean ad) {
    for (Iterator it = methods.iterator(); it.hasNext(); ) {
      Method m = (Method) it.next();
      // Only a method-level @TransactionAttribute counts. One on the bean class is not applied to
      // its methods, as the specification would.
      TransactionAttribute ta = m.getAnnotation(TransactionAttribute.class);
      if (ta != null && !hasTransaction(ad, ejbName, m.getName())) {
        ContainerTransactionBean ctb = ad.createContainerTransaction();
        ctb.addMethod(new MethodBean(ejbName, m.getName()));
        ctb.setTransAttribute(ta.value().name());
      }
    }
  }

  private static boolean hasTransaction(AssemblyDescriptorBean ad, String ejbName, String methodName) {
    for (ContainerTransactionBean ctb : ad.getContainerTransactions()) {
      for (MethodBean mb : ctb.getMethods()) {
        if (mb.getEjbName().equals(ejbName) && mb.getMethodName().equals(methodName)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Every business method is open to all callers (no security roles here), less the excluded ones. */
  private void processMethodPermissions(String ejbName, Set methods, AssemblyDescriptorBean ad) {
    removeMethodsFromSet(methods, ejbName, ad);
  }

  private void removeMethodsFromSet(Set methods, String ejbName, AssemblyDescriptorBean ad) {
    MethodBean[] excluded = ((weblogic.j2ee.descriptor.AssemblyDescriptorBeanImpl) ad).getExcludeList();
    for (int i = 0; excluded != null && i < excluded.length; i++) {
      for (Iterator it = methods.iterator(); it.hasNext(); ) {
        Method m = (Method) it.next();
        if (excluded[i].getEjbName().equals(ejbName) && m.getName().equals(excluded[i].getMethodName())) {
          it.remove();
        }
      }
    }
  }

  private void processInterceptorBindings(Class beanClass, String ejbName, SessionBeanBean session, AssemblyDescriptorBean ad) {
    // Only @Interceptors on the class is read, so interceptors annotated on a method are not
    // bound.
    Interceptors interceptors = (Interceptors) beanClass.getAnnotation(Interceptors.class);
    if (interceptors != null) {
      InterceptorBindingBean binding = ad.createInterceptorBinding();
      binding.setEjbName(ejbName);
      String[] names = new String[interceptors.value().length];
      for (int i = 0; i < names.length; i++) {
        names[i] = interceptors.value()[i].getName();
      }
      binding.setInterceptorClasses(names);
    }
  }

  private void processScheduleAnnotations(SessionBeanBean session, Class beanClass) {
    for (Method m : beanClass.getDeclaredMethods()) {
      // @Schedules and the persistent element of @Schedule are not read, unlike under the
      // specification.
      if (m.isAnnotationPresent(Schedule.class)) {
        readScheduleAnnotationToTimerBean(session, m);
      }
    }
  }

  private void readScheduleAnnotationToTimerBean(SessionBeanBean session, Method m) {
    Schedule s = m.getAnnotation(Schedule.class);
    TimerBean timer = session.createTimer();
    timer.setTimeoutMethod(m.getName());
    timer.setSchedule(new ScheduleExpression().second(s.second()).minute(s.minute()).hour(s.hour()).dayOfMonth(s.dayOfMonth())
        .month(s.month()).dayOfWeek(s.dayOfWeek()).year(s.year()).timezone(s.timezone()));
    timer.setInfo(s.info());
  }
}
