/*
 * Integer operations used to compute arithmetic captcha answers, each constant supplying its own
 * calculate. DIVISION uses Java int division, which truncates toward zero, and toString prefixes
 * the constant name with the type name.
 */
package net.caltano.nullcordx.antibot.virtual.checks.answer;

public enum ArithmeticOperationType {
  ADDITION {
    @Override
    public int calculate(int first, int second) {
      return first + second;
    }
  },
  SUBSTRACTION {
    @Override
    public int calculate(int first, int second) {
      return first - second;
    }
  },
  MULTIPLICATION {
    @Override
    public int calculate(int first, int second) {
      return first * second;
    }
  },
  DIVISION {
    @Override
    public int calculate(int first, int second) {
      return first / second;
    }
  };

  public abstract int calculate(int first, int second);

  @Override
  public String toString() {
    return "ArithmeticOperationType." + name();
  }
}
