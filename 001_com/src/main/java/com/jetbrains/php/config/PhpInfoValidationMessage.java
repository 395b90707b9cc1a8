/*
 * Holds one result of validating a PHP interpreter: a severity type, a label text, optional extra
 * details, an optional documentation URL and a list of runnable quick fixes. The static factories
 * either take the type explicitly (message) or fix it to FAIL, ERROR, INFO or RECOMMENDATION. Each
 * overload without a URL forwards a null URL to its sibling, which calls the public constructor.
 * The nested MessageType enum pairs each severity with a balloon icon and an integer weight.
 * Readers use the getters, and isExpandedByDefault marks every type except INFO as shown expanded.
 */
package com.jetbrains.php.config;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.ui.UIUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInfoValidationMessage {
  private final @NotNull MessageType myType;
  private final @NlsContexts.Label @NotNull String myText;
  /**
   * Optional detail text; null when a factory was given no additional information.
   */
  private final @Nls
  @Nullable String myAdditionalInformation;
  /**
   * Built from the varargs in the constructor; getQuickfixes hands out this same list.
   */
  private final List<Runnable> quickfixes;
  /**
   * Null whenever the message was made through an overload that takes no URL.
   */
  private final String myDocURL;

  public String getDocURL() {
    return myDocURL;
  }

  public PhpInfoValidationMessage(@NotNull MessageType type,
                                  @NlsContexts.Label @NotNull String message,
                                  @Nls @Nullable String information,
                                  @Nullable String anActionUrl,
                                  Runnable... anActions) {
    myType = type;
    myText = message;
    myAdditionalInformation = information;
    // List.of throws NullPointerException for a null array or any null element, so every quick fix
    // passed must be non-null. Wrapping the result in an ArrayList makes the stored list mutable,
    // and no actions gives an empty list.
    quickfixes = new ArrayList<>(List.of(anActions));
    myDocURL = anActionUrl;
  }

  public static @NotNull PhpInfoValidationMessage message(@NotNull MessageType type,
                                                          @NlsContexts.Label @NotNull String message,
                                                          @Nullable @Nls String additionalInformation,
                                                          Runnable... anActions) {
    // The null literal binds to the String anActionUrl parameter, so this resolves to the
    // five-argument overload instead of recursing.
    return message(type, message, additionalInformation, null, anActions);
  }

  public static @NotNull PhpInfoValidationMessage message(@NotNull MessageType type,
                                                          @NlsContexts.Label @NotNull String message,
                                                          @Nullable @Nls String additionalInformation,
                                                          @Nullable @Nls String anActionUrl,
                                                          Runnable... anActions) {
    return new PhpInfoValidationMessage(type, message, additionalInformation, anActionUrl, anActions);
  }

  public static @NotNull PhpInfoValidationMessage failed(@NlsContexts.Label @NotNull String message,
                                                         @Nullable @Nls String additionalInformation,
                                                         Runnable... anActions) {
    // Same forwarding as in message: a null documentation URL goes to the overload that takes one.
    return failed(message, additionalInformation, null, anActions);
  }

  public static @NotNull PhpInfoValidationMessage failed(@NlsContexts.Label @NotNull String message,
                                                         @Nullable @Nls String additionalInformation,
                                                         @Nullable @Nls String anActionUrl,
                                                         Runnable... anActions) {
    return new PhpInfoValidationMessage(MessageType.FAIL, message, additionalInformation, anActionUrl, anActions);
  }

  public static @NotNull PhpInfoValidationMessage error(@NlsContexts.Label @NotNull String message,
                                                        @Nullable @Nls String additionalInformation,
                                                        Runnable... anActions) {
    return error(message, additionalInformation, null, anActions);
  }

  public static @NotNull PhpInfoValidationMessage error(@NlsContexts.Label @NotNull String message,
                                                        @Nullable @Nls String additionalInformation,
                                                        @Nullable @Nls String anActionUrl,
                                                        Runnable... anActions) {
    return new PhpInfoValidationMessage(MessageType.ERROR, message, additionalInformation, anActionUrl, anActions);
  }

  public static @NotNull PhpInfoValidationMessage info(@NlsContexts.Label @NotNull String message,
                                                       @Nullable @Nls String additionalInformation,
                                                       Runnable... anActions) {
    return info(message, additionalInformation, null, anActions);
  }

  public static @NotNull PhpInfoValidationMessage info(@NlsContexts.Label @NotNull String message,
                                                       @Nullable @Nls String additionalInformation,
                                                       @Nullable @Nls String anActionUrl,
                                                       Runnable... anActions) {
    return new PhpInfoValidationMessage(MessageType.INFO, message, additionalInformation, anActionUrl, anActions);
  }

  public static @NotNull PhpInfoValidationMessage recommendation(@NlsContexts.Label @NotNull String message,
                                                                 @Nullable @Nls String additionalInformation,
                                                                 Runnable... anActions) {
    return recommendation(message, additionalInformation, null, anActions);
  }

  public static @NotNull PhpInfoValidationMessage recommendation(@NlsContexts.Label @NotNull String message,
                                                                 @Nullable @Nls String additionalInformation,
                                                                 @Nullable @Nls String anActionUrl,
                                                                 Runnable... anActions) {
    return new PhpInfoValidationMessage(MessageType.RECOMMENDATION, message, additionalInformation, anActionUrl, anActions);
  }

  /**
   * Declaration order differs from weight order (ERROR 0, FAIL 1, RECOMMENDATION 2, INFO 4), so
   * anything ranking by severity must use getWeight rather than ordinal or compareTo. FAIL gets
   * the error balloon icon and ERROR the warning one. Icons are read once, when the enum class
   * initializes.
   */
  public enum MessageType {
    FAIL(UIUtil.getBalloonErrorIcon(), 1),
    RECOMMENDATION(UIUtil.getBalloonInformationIcon(), 2),
    ERROR(UIUtil.getBalloonWarningIcon(), 0),
    INFO(AllIcons.General.InspectionsOK, 4);

    private final Icon myIcon;
    private final int myWeight;

    MessageType(Icon icon, int weight) {
      myIcon = icon;
      myWeight = weight;
    }

    public @NotNull Icon getIcon() {
      return myIcon;
    }

    public int getWeight() {
      return myWeight;
    }
  }

  public @NlsContexts.Label @NotNull String getText() {
    return myText;
  }

  public @NotNull MessageType getType() {
    return myType;
  }

  /**
   * Only INFO messages start collapsed; FAIL, ERROR and RECOMMENDATION start expanded.
   */
  public boolean isExpandedByDefault() {
    return myType != MessageType.INFO;
  }

  public @Nullable @Nls String getAdditionalInformation() {
    return myAdditionalInformation;
  }

  /**
   * Returns the internal list itself, so a caller that adds or removes fixes changes this message.
   */
  public List<Runnable> getQuickfixes() {
    return quickfixes;
  }
}
