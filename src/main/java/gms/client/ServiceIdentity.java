/*
 * Immutable holder of a package name, a class name and a secure flag. The constructor ignores its
 * third and fourth arguments.
 */
package gms.client;

/**
 * 서비스의 패키지 이름과 클래스 이름을 담는 데이터 클래스
 */
public final class ServiceIdentity {

  public final String packageName;
  public final String className;
  public final boolean secure;

  public ServiceIdentity(String packageName, String className, boolean unused1, int unused2,
    boolean secure) {
    this.packageName = packageName;
    this.className = className;
    this.secure = secure;
  }

  public final String getPackageName() {
    return packageName;
  }

  public final String getClassName() {
    return className;
  }

  public final boolean isSecure() {
    return secure;
  }
}
