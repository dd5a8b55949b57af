package weblogic.application.utils.annotation;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import weblogic.utils.classloaders.ClassFinder;
import weblogic.utils.classloaders.Source;

/**
 * Part of the server stand-in: tells whether a class or one of its superclasses carries an
 * injection annotation (javax.annotation, javax.ejb or javax.inject) on itself, a field or a
 * method, reading the class files through a class finder.
 */
public class AnnotationDetector extends ClassVisitor {

  boolean annotationPresent;
  String superName;
  String[] interfaces;

  public AnnotationDetector() {
    super(Opcodes.ASM9);
  }

  public static boolean hasAnnotation(String className, ClassFinder finder) {
    Source source = finder.getClassSource(className);
    if (source == null) {
      return false;
    }
    AnnotationDetector detector = new AnnotationDetector();
    try (InputStream in = source.getInputStream()) {
      new ClassReader(in).accept(detector, ClassReader.SKIP_CODE);
    } catch (IOException e) {
      return false;
    }
    return detector.annotationPresent || detector.superName != null && hasAnnotation(detector.superName.replace('/', '.'), finder);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.superName = superName;
    this.interfaces = interfaces;
  }

  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    annotationPresent |= desc.startsWith("Ljavax/annotation/") || desc.startsWith("Ljavax/ejb/") || desc.startsWith("Ljavax/inject/");
    return null;
  }

  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    return new FieldVisitor(api) {
      public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return AnnotationDetector.this.visitAnnotation(desc, visible);
      }
    };
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return new MethodVisitor(api) {
      public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return AnnotationDetector.this.visitAnnotation(desc, visible);
      }
    };
  }
}
