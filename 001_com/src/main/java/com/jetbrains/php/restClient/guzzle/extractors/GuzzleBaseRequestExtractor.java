/*
 * Builds a RestClientRequest from a PHP Guzzle client method call by reading literal values
 * straight from the PHP syntax tree, without running any code. extractRequest combines three
 * inputs and hands them to RestClientRequestBuilder: the obligatory parameters, request-level
 * options chosen by the subclass through getRequestOptions, and client-level options. The
 * client-level options come from the first argument of the `new` expression that created the
 * receiver object. Values are read only when written as literals: strings, keyed arrays, booleans,
 * null, and decimal integers or floats; anything else is skipped or makes that option null. URLs
 * are resolved against a base_uri taken from the request options first and from the client
 * constructor's options second.
 */
package com.jetbrains.php.restClient.guzzle.extractors;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.httpClient.execution.RestClientRequest;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.restClient.guzzle.GuzzleRequestObligatoryParameters;
import com.jetbrains.php.restClient.guzzle.GuzzleRequestOptions;
import com.jetbrains.php.restClient.guzzle.RestClientRequestBuilder;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.client.utils.URIUtils;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.ObjectUtils.tryCast;
import static com.intellij.util.containers.ContainerUtil.map;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.unparenthesize;

/**
 * Base for extractors of particular Guzzle call shapes; every helper is static and stateless, so
 * subclasses differ only in where they find the method, URL and options among the call's
 * arguments.
 */
@ApiStatus.Internal
public abstract class GuzzleBaseRequestExtractor implements GuzzleRequestExtractor {

  /**
   * Compared, ignoring case, with the FQN of each element that the `new` expression's class
   * reference resolves to.
   */
  private static final String GUZZLE_HTTP_CLIENT_CONSTRUCTOR_FQN = "\\GuzzleHttp\\Client.__construct";

  /**
   * Returns null only when the obligatory parameters cannot be read; options that cannot be read
   * reach the builder as null instead of aborting the request.
   */
  @Override
  public @Nullable RestClientRequest extractRequest(@NotNull MethodReference methodReference) {
    GuzzleRequestObligatoryParameters obligatoryParameters = extractObligatoryParameters(methodReference);
    if (obligatoryParameters == null) return null;

    // The receiver's client options count only when the receiver can be traced to a matching `new`
    // expression; a client that was passed in or built elsewhere contributes null.
    return RestClientRequestBuilder.build(
      obligatoryParameters,
      getRequestOptions(methodReference),
      extractRequestOptions(getClientOptionExpression(methodReference.getClassReference()))
    );
  }

  /**
   * Subclasses decide which argument of the call holds the request options, and may return null
   * when there is none.
   */
  abstract @Nullable GuzzleRequestOptions getRequestOptions(@NotNull MethodReference methodReference);

  /**
   * For `new Client(['base_uri' => ...])` this yields the array literal; it is null when the
   * receiver is not traced to a Guzzle Client construction.
   */
  private static @Nullable PsiElement getClientOptionExpression(@Nullable PhpExpression clientReference) {
    NewExpression initialisationExpression = findInitialisationExpression(clientReference, GUZZLE_HTTP_CLIENT_CONSTRUCTOR_FQN);
    if (initialisationExpression == null) return null;

    return initialisationExpression.getParameter(0);
  }

  /**
   * Checked against the upper-cased text, so the literal's case does not matter for acceptance.
   */
  private static final Set<String> HTTP_METHODS = Set.of("GET", "HEAD", "POST", "PUT", "DELETE", "CONNECT", "PATCH", "OPTIONS", "TRACE");

  /**
   * The original spelling is returned, not the upper-cased one: 'post' is accepted and comes back
   * as 'post'; a non-literal or unknown verb gives null.
   */
  protected static @Nullable String extractHttpMethod(@Nullable PsiElement expression) {
    String httpMethod = getContent(expression);
    if (httpMethod == null || !HTTP_METHODS.contains(StringUtil.toUpperCase(httpMethod))) return null;
    return httpMethod;
  }

  /**
   * A relative URI that carries a scheme is used alone; otherwise a base URI is required, and
   * without one the result is null. Resolution follows the URI reference rules, so base path
   * "/v1/" plus "users" gives "/v1/users", while base "/v1" plus "users" gives "/users".
   */
  protected static @Nullable URL extractUrl(@Nullable PsiElement relativeUriExpression,
                                            @Nullable PhpExpression clientReference,
                                            @Nullable PsiElement options) {

    URI relativeUri = extractRelativeUri(relativeUriExpression);
    if (relativeUri == null) return null;
    if (relativeUri.getScheme() != null) return toUrl(relativeUri);

    URI baseUri = toUri(extractBaseUri(options, clientReference));
    if (baseUri == null) return null;

    // An empty relative part means the request targets the base URI itself, so the base is used
    // unchanged instead of being resolved.
    URI uri = relativeUri.toString().isEmpty() ? baseUri : URIUtils.resolve(baseUri, relativeUri);
    return toUrl(uri);
  }

  /**
   * A missing argument counts as an empty URI, so the call falls back to the base URI alone; a
   * present but non-literal argument gives null and stops URL extraction.
   */
  private static @Nullable URI extractRelativeUri(@Nullable PsiElement relativeUrlExpression) {
    if (relativeUrlExpression == null) {
      return toUri("");
    }
    return toUri(getContent(relativeUrlExpression));
  }

  /**
   * Request options take precedence over the client constructor's options; the client is consulted
   * only when the request options yield no base_uri.
   */
  private static @Nullable String extractBaseUri(@Nullable PsiElement requestOptions,
                                                 @Nullable PhpExpression clientReference) {

    String baseUri = extractBaseUriFromOptions(requestOptions);
    if (baseUri != null) return baseUri;

    PsiElement optionExpression = getClientOptionExpression(clientReference);
    if (optionExpression != null) {
      return extractBaseUriFromOptions(optionExpression);
    }

    return null;
  }

  /**
   * Accepts either a `new` expression directly or a variable whose declaration was assigned one,
   * and returns it only when its class matches fqn.
   */
  protected static @Nullable NewExpression findInitialisationExpression(@Nullable PsiElement element, @NotNull String fqn) {
    NewExpression newExpression = null;
    PsiElement reference = PhpPsiUtil.unparenthesize(element);

    if (reference instanceof Variable) {
      newExpression = findVariableInitialisation((Variable)reference);
    }
    else if (reference instanceof NewExpression) {
      newExpression = (NewExpression)reference;
    }

    if (matches(newExpression, fqn)) {
      return newExpression;
    }

    return null;
  }

  /**
   * Returns the first declaration of the same-named variable that is the target of an assignment
   * whose value is a `new` expression; the class is not checked here but by the caller through
   * matches.
   */
  private static @Nullable NewExpression findVariableInitialisation(@NotNull Variable variable) {
    Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(variable, false, variable.getName());
    for (PhpNamedElement declaration : declarations) {
      AssignmentExpression assignmentExpression = tryCast(declaration.getParent(), AssignmentExpression.class);
      if (assignmentExpression == null) continue;
      // Skips declarations that sit inside the assignment without being its assigned target.
      if (assignmentExpression.getVariable() != declaration) continue;

      NewExpression newExpression = tryCast(unparenthesize(assignmentExpression.getValue()), NewExpression.class);
      if (newExpression != null) return newExpression;
    }
    return null;
  }

  private static boolean matches(@Nullable NewExpression newExpression, @NotNull String fqn) {
    if (newExpression == null) return false;

    ClassReference classReference = newExpression.getClassReference();
    if (classReference == null) return false;

    // A reference can resolve to several candidates; one candidate with a matching FQN is enough.
    ResolveResult[] results = classReference.multiResolve(false);
    for (ResolveResult result : results) {
      PhpNamedElement namedElement = tryCast(result.getElement(), PhpNamedElement.class);

      if (namedElement != null && StringUtil.equalsIgnoreCase(fqn, namedElement.getFQN())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only a literal array is searched, and only its first 'base_uri' entry counts; a non-literal
   * value there gives null, which lets extractBaseUri fall back to the client options.
   */
  private static @Nullable String extractBaseUriFromOptions(@Nullable PsiElement options) {
    if (options == null) return null;
    ArrayCreationExpression arrayCreationExpression = tryCast(unparenthesize(options), ArrayCreationExpression.class);
    if (arrayCreationExpression == null) return null;

    for (ArrayHashElement element : arrayCreationExpression.getHashElements()) {
      String key = getContent(element.getKey());
      if (!"base_uri".equals(key)) continue;

      return getContent(element.getValue());
    }
    return null;
  }

  /**
   * Unknown keys are ignored, and a repeated key overwrites the earlier value because the loop
   * simply reassigns. Headers and query default to empty rather than null, while auth, body and
   * json stay null when absent.
   */
  protected static @Nullable GuzzleRequestOptions extractRequestOptions(@Nullable PsiElement options) {
    if (options == null) return null;
    ArrayCreationExpression arrayCreationExpression = tryCast(unparenthesize(options), ArrayCreationExpression.class);
    if (arrayCreationExpression == null) return null;

    GuzzleRequestOptions.AuthOptions authOptions = null;
    GuzzleRequestOptions.HeadersOptions headers = GuzzleRequestOptions.HeadersOptions.EMPTY;
    List<Pair.NonNull<String, String>> query = Collections.emptyList();
    String body = null;
    String jsonBody = null;

    for (ArrayHashElement element : arrayCreationExpression.getHashElements()) {
      String key = getContent(element.getKey());
      PsiElement valueElement = element.getValue();
      // Entries whose key or value cannot be read, such as list-style entries without a key, are
      // skipped.
      if (key == null || valueElement == null) continue;

      switch (key) {
        case "auth" -> authOptions = extractAuthOptions(valueElement);
        case "headers" -> headers = extractHeaders(valueElement);
        case "query" -> query = extractQuery(valueElement);
        case "body" -> body = getContent(valueElement);
        case "json" -> jsonBody = extractJsonBody(valueElement);
      }
    }

    return new GuzzleRequestOptions(authOptions, headers, query, body, jsonBody);
  }

  /**
   * A string value is taken as already-serialised JSON text and passed through unchanged; an array
   * literal is converted and pretty-printed; any other form gives null.
   */
  private static @Nullable String extractJsonBody(@NotNull PsiElement element) {
    PsiElement unwrapped = unparenthesize(element);
    if (unwrapped instanceof StringLiteralExpression) {
      return getContent(element);
    }
    else if (unwrapped instanceof ArrayCreationExpression) {
      JsonElement jsonElement = buildJsonElement(unwrapped);
      if (jsonElement != null) {
        return (new GsonBuilder()).setPrettyPrinting().create().toJson(jsonElement);
      }
    }
    return null;
  }

  /**
   * All or nothing: one unreadable key or value anywhere in the nesting makes the whole result
   * null, so a json option is dropped rather than sent partially. Arrays always become JSON
   * objects; for example ['id' => 5, 'tags' => ['x' => true]] becomes {"id": 5, "tags": {"x":
   * true}}.
   */
  private static @Nullable JsonElement buildJsonElement(@Nullable PsiElement element) {
    if (element == null) return null;

    PsiElement unwrapped = unparenthesize(element);
    if (unwrapped instanceof ArrayCreationExpression) {
      JsonObject root = new JsonObject();

      for (ArrayHashElement arrayHashElement : ((ArrayCreationExpression)unwrapped).getHashElements()) {
        String key = getContent(arrayHashElement.getKey());
        if (key == null) return null;

        JsonElement value = buildJsonElement(arrayHashElement.getValue());
        if (value == null) return null;

        root.add(key, value);
      }

      return root;
    }

    return buildPrimitiveJsonElement(unwrapped);
  }

  /**
   * Tries string, false, true and null in turn, then numbers; anything else, such as a variable or
   * a constant expression, gives null.
   */
  private static @Nullable JsonElement buildPrimitiveJsonElement(@NotNull PsiElement unwrapped) {
    if (unwrapped instanceof StringLiteralExpression) {
      String content = PhpCodeInsightUtil.toString((StringLiteralExpression)unwrapped);
      if (content != null) return new JsonPrimitive(content);
    }
    else if (PhpLangUtil.isFalse(unwrapped)) {
      return new JsonPrimitive(false);
    }
    else if (PhpLangUtil.isTrue(unwrapped)) {
      return new JsonPrimitive(true);
    }
    else if (PhpLangUtil.isNull(unwrapped)) {
      return JsonNull.INSTANCE;
    }
    else {
      Number number = tryParseNumber(unwrapped);
      if (number != null) return new JsonPrimitive(number);
    }
    return null;
  }

  /**
   * Only decimal integer and float tokens are accepted, so hex, octal or binary literals give null
   * and fail the surrounding JSON.
   */
  private static @Nullable Number tryParseNumber(@NotNull PsiElement element) {
    ASTNode elementNode = element.getNode();
    if (elementNode.getElementType() != PhpElementTypes.NUMBER) return null;

    ASTNode childNode = elementNode.getFirstChildNode();
    if (childNode == null) return null;

    IElementType childNodeType = childNode.getElementType();
    if (PhpTokenTypes.DECIMAL_INTEGER.equals(childNodeType)) {
      return tryParseInteger(childNode);
    }
    else if (PhpTokenTypes.FLOAT_LITERAL.equals(childNodeType)) {
      return tryParseFloat(childNode);
    }

    return null;
  }

  /**
   * Parsed with single precision, so a literal with many digits can lose some of them in the JSON.
   */
  private static @Nullable Float tryParseFloat(ASTNode childNode) {
    try {
      return Float.parseFloat(PhpPsiUtil.getLiteralText(childNode.getPsi()));
    }
    catch (NumberFormatException exception) {
      return null;
    }
  }

  /**
   * Values outside the int range, such as 3000000000, throw on parsing and yield null.
   */
  private static @Nullable Integer tryParseInteger(ASTNode childNode) {
    try {
      return Integer.parseInt(PhpPsiUtil.getLiteralText(childNode.getPsi()));
    }
    catch (NumberFormatException exception) {
      return null;
    }
  }

  /**
   * A string is parsed as a query string; an array contributes one pair per entry whose key and
   * value are both literal. Any other form, or an unreadable entry, leaves the list empty or
   * shorter rather than failing.
   */
  private static @NotNull List<Pair.NonNull<String, String>> extractQuery(@NotNull PsiElement element) {
    ArrayList<Pair.NonNull<String, String>> query = new ArrayList<>();
    PsiElement unwrapped = unparenthesize(element);
    if (unwrapped instanceof StringLiteralExpression) {
      String value = PhpCodeInsightUtil.toString((StringLiteralExpression)unwrapped);
      query.addAll(RestClientRequestBuilder.parseQueryString(value));
    }
    else if (unwrapped instanceof ArrayCreationExpression) {
      for (ArrayHashElement arrayHashElement : ((ArrayCreationExpression)unwrapped).getHashElements()) {
        String key = getContent(arrayHashElement.getKey());
        if (key == null) continue;

        String value = getContent(arrayHashElement.getValue());
        if (value == null) continue;

        query.add(Pair.createNonNull(key, value));
      }
    }
    return query;
  }

  /**
   * An absent element gives EMPTY, but a literal null gives an empty map with the flag set to
   * true, which keeps an explicit null apart from an absent option. Insertion order is preserved,
   * and an array value adds each literal under the same header, so 'Accept' => ['a', 'b'] gives
   * two values.
   */
  protected static @NotNull GuzzleRequestOptions.HeadersOptions extractHeaders(@Nullable PsiElement element) {
    if (element == null) return GuzzleRequestOptions.HeadersOptions.EMPTY;
    if (PhpLangUtil.isNull(element)) return new GuzzleRequestOptions.HeadersOptions(MultiMap.empty(), true);

    ArrayCreationExpression arrayCreationExpression = tryCast(unparenthesize(element), ArrayCreationExpression.class);
    if (arrayCreationExpression == null) return GuzzleRequestOptions.HeadersOptions.EMPTY;

    MultiMap<String, String> headers = MultiMap.createLinked();

    for (ArrayHashElement arrayHashElement : arrayCreationExpression.getHashElements()) {
      String key = getContent(arrayHashElement.getKey());
      PsiElement valueElement = unparenthesize(arrayHashElement.getValue());

      if (key == null || valueElement == null) continue;

      if (valueElement instanceof StringLiteralExpression) {
        String value = PhpCodeInsightUtil.toString((StringLiteralExpression)valueElement);
        if (value != null) {
          headers.putValue(key, value);
        }
      }
      else if (valueElement instanceof ArrayCreationExpression) {
        // Each element's first PSI child is taken as its value, so a list-style entry such as 'b'
        // contributes one value.
        List<PhpPsiElement> arguments =
          map(ArrayCreationExpressionImpl.children((ArrayCreationExpression)valueElement), child -> child.getFirstPsiChild());

        for (PhpPsiElement argument : arguments) {
          String value = getContent(argument);
          if (value != null) {
            headers.putValue(key, value);
          }
        }
      }
    }

    return new GuzzleRequestOptions.HeadersOptions(headers, false);
  }

  /**
   * Expects a positional array [user, password] or [user, password, scheme]; any other length, an
   * unreadable user or password, or an unknown scheme drops auth entirely. ['u', 'p'] gives Basic,
   * and ['u', 'p', 'digest'] gives Digest.
   */
  private static @Nullable GuzzleRequestOptions.AuthOptions extractAuthOptions(@Nullable PsiElement element) {
    ArrayCreationExpression arrayCreationExpression = tryCast(unparenthesize(element), ArrayCreationExpression.class);
    if (arrayCreationExpression == null) return null;

    List<PhpPsiElement> arguments =
      map(ArrayCreationExpressionImpl.children(arrayCreationExpression), child -> child.getFirstPsiChild());

    int argumentsNumber = arguments.size();
    if (argumentsNumber != 2 && argumentsNumber != 3) return null;

    String username = getContent(arguments.get(0));
    if (username == null) return null;

    String password = getContent(arguments.get(1));
    if (password == null) return null;

    String scheme = "Basic";
    if (argumentsNumber == 3) {
      scheme = extractScheme(arguments.get(2));
    }

    if (scheme == null) return null;

    return new GuzzleRequestOptions.AuthOptions(username, password, scheme);
  }

  /**
   * Unwraps parentheses before reading; null means the element could not be read as text.
   */
  protected static @Nullable String getContent(@Nullable PsiElement psiElement) {
    PsiElement element = unparenthesize(psiElement);
    if (element == null) return null;
    return PhpCodeInsightUtil.toString(element);
  }

  private static @Nullable String extractScheme(@Nullable PsiElement schemeParameter) {
    String schemeArgument = getContent(schemeParameter);
    if (schemeArgument == null) return null;

    // Matching is case-sensitive, so 'Digest' or 'BASIC' gives null and the whole auth option is
    // dropped.
    return switch (schemeArgument) {
      case "basic" -> "Basic";
      case "digest" -> "Digest";
      case "ntlm" -> "NTLM";
      default -> null;
    };
  }

  /**
   * A string that is not a valid URI gives null rather than an exception.
   */
  private static @Nullable URI toUri(@Nullable String uri) {
    if (uri == null) return null;
    try {
      return new URI(uri);
    }
    catch (URISyntaxException e) {
      return null;
    }
  }

  /**
   * URI.toURL throws IllegalArgumentException for a URI that is not absolute and
   * MalformedURLException for an unknown protocol; both become null, so a scheme-less result never
   * yields a URL.
   */
  private static @Nullable URL toUrl(@Nullable URI uri) {
    if (uri == null) return null;
    try {
      return uri.toURL();
    }
    catch (MalformedURLException | IllegalArgumentException e) {
      return null;
    }
  }
}
