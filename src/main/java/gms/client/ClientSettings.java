/*
 * Holds the account, scopes, package name, client name and authentication options that a client
 * connects with. The Builder gathers the account, scopes, package name and client name, then calls
 * the constructor with no optional API settings, gravity 0 and no view. The constructor stores the
 * required scopes as a read-only set, which is empty when null is passed, and uses
 * AuthenticationOptions.DEFAULT when no options are given. allScopes starts as its own copy of the
 * required scopes. sessionId is the only field that can change after construction.
 */
package gms.client;

import android.accounts.Account;
import android.view.View;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 클라이언트가 사용하는 계정 및 인증 정보.
 */
public final class ClientSettings {

  public final Account account;
  public final Set requiredScopes;
  public final Set allScopes;
  public final Map optionalApis;
  public final String packageName;
  public final String clientName;
  public final ta.AuthenticationOptions authenticationOptions;
  public final int popupGravity;
  public final View view;

  /**
   * Stays null until setSessionId is called; nothing in the constructor assigns it.
   */
  public Integer sessionId;

  public ClientSettings(Account account, Set requiredScopes,
                        Map optionalApiSettings,
                        int popupGravity,
                        View view,
                        String packageName,
                        String clientName,
                        ta.AuthenticationOptions authenticationOptions,
                        boolean unused) {
    this.account = account;
    // Collections.unmodifiableSet is a read-only view, so changes the caller later makes to the
    // passed set still show through requiredScopes.
    this.requiredScopes = requiredScopes == null ? Collections.emptySet() :
      Collections.unmodifiableSet(requiredScopes);
    if (optionalApiSettings == null) {
      optionalApiSettings = Collections.emptyMap();
    }
    this.optionalApis = optionalApiSettings;
    this.view = view;
    this.popupGravity = popupGravity;
    this.packageName = packageName;
    this.clientName = clientName;
    this.authenticationOptions = (authenticationOptions == null) ? ta.AuthenticationOptions.DEFAULT :
      authenticationOptions;

    // A fresh HashSet, so allScopes does not follow later changes to the caller's set the way
    // requiredScopes does.
    Set allScopes = new HashSet(this.requiredScopes);
    // 선택 API 설정이 하나라도 있으면 NullPointerException 이 발생합니다.
    Iterator iterator = optionalApiSettings.values().iterator();
    if (iterator.hasNext()) {
      android.support.v4.media.session.a_2.a(iterator.next());
      throw null;
    }
    this.allScopes = Collections.unmodifiableSet(allScopes);
  }

  /**
   * 연결된 계정을 반환합니다. 계정이 없으면 null 입니다.
   */
  public Account getAccount() {
    return this.account;
  }

  public String getAccountName() {
    return (this.account != null) ? account.name : null;
  }

  public Account getDefaultAccount() {
    // With no account, each call returns a new placeholder Account of type "com.google", never
    // null.
    return (this.account != null) ? account : new Account("<<default account>>",
      "com.google");
  }

  public Set getAllScopes() {
    return allScopes;
  }

  public Set getScopesForApi(com.google.android.gms.common.api.a_2 api) {
    android.support.v4.media.session.a_2.a(optionalApis.get(api));
    // The same required scopes are returned whatever api is passed.
    return requiredScopes;
  }

  public String getPackageName() {
    return packageName;
  }

  public Set getRequiredScopes() {
    return requiredScopes;
  }

  public final ta.AuthenticationOptions getAuthenticationOptions() {
    return authenticationOptions;
  }

  /**
   * 클라이언트 세션 ID 를 반환합니다. 설정되지 않은 경우 null 을 반환합니다.
   */
  public final Integer getSessionId() {
    return sessionId;
  }

  public final String getClientName() {
    return clientName;
  }

  public final Map getOptionalApis() {
    return optionalApis;
  }

  /**
   * 세션 ID 를 설정합니다.
   */
  public final void setSessionId(Integer sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * ClientSettings 를 만드는 빌더입니다.
   */
  public static final class Builder {

    public Account account;
    public x.ArraySet scopes;
    public String packageName;
    public String clientName;
    /**
     * Always DEFAULT, because the Builder has no setter for the options.
     */
    public final ta.AuthenticationOptions authenticationOptions = ta.AuthenticationOptions.DEFAULT;

    public final ClientSettings build() {
      // Passes no optional API map, so the constructor swaps in an empty map, together with
      // gravity 0 and a null view.
      return new ClientSettings(account, scopes, null, 0, null, packageName, clientName, authenticationOptions, false);
    }

    public final Builder setPackageName(String packageName) {
      this.packageName = packageName;
      return this;
    }

    public final Builder addScopes(Collection input) {
      // The scope set is created on the first addScopes call. If addScopes is never called, scopes
      // stays null and the constructor uses an empty set.
      if (scopes == null) {
        scopes = new x.ArraySet();
      }
      scopes.addAll(input);
      return this;
    }

    public final Builder setAccount(Account account) {
      this.account = account;
      return this;
    }

    public final Builder setClientName(String clientName) {
      this.clientName = clientName;
      return this;
    }

  }

}
