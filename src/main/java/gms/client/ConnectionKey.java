/*
 * A map key naming a service to bind, either by its component or by an action within a package,
 * together with the bind flags and a first-party flag. Each constructor rejects a null target
 * through Preconditions.checkNotNull and leaves the other form's fields null, so exactly one form
 * is set. equals and hashCode cover all five fields, so keys for the same target with different
 * flags are different entries.
 */
package gms.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

/**
 * 서비스 연결 대상(구성 요소, 또는 액션과 패키지)과 바인드 플래그를 나타내는 맵 키입니다.
 */
public final class ConnectionKey {

  public final String action;
  public final String packageName;
  public final ComponentName componentName;
  public final int flags;
  public final boolean firstParty;

  /**
   * In the component form, action and package are null and firstParty is false.
   */
  public ConnectionKey(ComponentName componentName, int flags) {
    this.action = null;
    this.packageName = null;
    this.componentName = Preconditions.checkNotNull(componentName);
    this.flags = flags;
    this.firstParty = false;
  }

  /**
   * Both action and package are required; a null in either throws NullPointerException.
   */
  public ConnectionKey(String action, String packageName, int flags, boolean firstParty) {
    this.action = Preconditions.checkNotNull(action);
    this.packageName = Preconditions.checkNotNull(packageName);
    this.componentName = null;
    this.flags = flags;
    this.firstParty = firstParty;
  }

  /**
   * The component form targets the component; the action form targets the action in the package.
   */
  public final Intent buildIntent(Context context) throws ConnectionException {
    // Testing the component picks the form, because only the component constructor sets it.
    return componentName != null ? new Intent().setComponent(componentName)
      : new Intent(action).setPackage(packageName);
  }

  public final ComponentName getComponentName() {
    return componentName;
  }

  public final String getPackageName() {
    return packageName;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ConnectionKey)) {
      return false;
    }
    ConnectionKey key = (ConnectionKey) other;
    return Objects.equals(action, key.action) && Objects.equals(packageName, key.packageName)
      && Objects.equals(componentName, key.componentName) && flags == key.flags
      && firstParty == key.firstParty;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(action, packageName, componentName, flags, firstParty);
  }

  @Override
  public final String toString() {
    // Flags, package and firstParty are left out, so two unequal keys can print the same text.
    return componentName != null ? componentName.flattenToString() : action;
  }
}
