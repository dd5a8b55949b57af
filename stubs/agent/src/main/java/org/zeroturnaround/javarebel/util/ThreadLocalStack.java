package org.zeroturnaround.javarebel.util;

import java.util.ArrayList;
import java.util.List;

/** Stand-in SDK: a stack per thread; null elements are allowed, and pop or peek on an empty stack give null. */
public class ThreadLocalStack<T> {

  private final ThreadLocal<List<T>> stacks = new ThreadLocal<List<T>>();

  public void push(T value) {
    List<T> stack = stacks.get();
    if (stack == null) {
      stack = new ArrayList<T>();
      stacks.set(stack);
    }
    stack.add(value);
  }

  public T pop() {
    List<T> stack = stacks.get();
    if (stack == null) {
      return null;
    }
    T value = stack.remove(stack.size() - 1);
    if (stack.isEmpty()) {
      stacks.remove();
    }
    return value;
  }

  public T peek() {
    List<T> stack = stacks.get();
    return stack == null ? null : stack.get(stack.size() - 1);
  }
}
