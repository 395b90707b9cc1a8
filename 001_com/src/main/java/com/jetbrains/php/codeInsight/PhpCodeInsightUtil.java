/*
 * Static helpers for PHP code insight, built on the IntelliJ PSI. They fold constant expressions
 * into strings or ints, decide how a variable occurrence is accessed, find the shortest name for a
 * fully qualified name given the imports in scope, detect import conflicts, and sort standard
 * library calls into pure calls and calls that take arguments by reference. All import handling
 * reads collectImports, which caches the use lists of a file or namespace scope until any PSI
 * change; name building, alias lookup and declaration search all go through it. Pass-by-reference
 * questions enter at mayBePassByRef, which tries local resolution first, then the sorted
 * per-language-level table, then the pure-function sets, and only then index-backed global
 * resolution.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNameIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Holds no instance state: every member is static and the constructor is private. Each row of
 * STD_LIB_FUN_WITH_REF_ARGS is a {name, Map<PhpLanguageLevel, IntSet>} pair, and the rows must
 * stay sorted by String.compareTo of the name, because mayBePassByRefInStdLibCall stops scanning
 * at the first row that sorts after the name it seeks. A row placed out of order is silently never
 * found. The pure-constructor and pure-function sets are checked with contains against names that
 * are lower-cased and carry a leading backslash.
 */
public final class PhpCodeInsightUtil {
  /**
   * Maps standard library function names (sorted by name) to the argument positions passed by reference,
   * per language level. -1 marks that every argument from the largest listed position on is passed by reference.
   */
  @VisibleForTesting
  public static final Object[][] STD_LIB_FUN_WITH_REF_ARGS = {
    {"apc_dec", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"apc_fetch", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"apc_inc", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"apcu_dec", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"apcu_fetch", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"apcu_inc", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"array_multisort", Map.of(
      PhpLanguageLevel.PHP560, set(-1, 0, 3),
      PhpLanguageLevel.PHP800, set(-1, 0, 1)
    )},
    {"array_pop", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"array_push", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"array_shift", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"array_splice", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"array_unshift", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"array_walk", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"array_walk_recursive", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"arsort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"asort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"call_user_method", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"call_user_method_array", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"collator_asort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"collator_sort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"collator_sort_with_sort_keys", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"curl_multi_exec", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"curl_multi_info_read", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"datefmt_localtime", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"datefmt_parse", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"dns_get_mx", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"dns_get_record", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 3)
    )},
    {"each", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"enchant_dict_quick_check", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"end", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"ereg", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"eregi", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"exec", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"exif_thumbnail", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2, 3)
    )},
    {"extract", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"flock", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"fscanf", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(-1, 2)
    )},
    {"fsockopen", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 3)
    )},
    {"ftp_alloc", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"getimagesize", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"getimagesizefromstring", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"getmxrr", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"getopt", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(),
      PhpLanguageLevel.PHP710, set(2)
    )},
    {"gnupg_decryptverify", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"gnupg_verify", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"grapheme_extract", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(4)
    )},
    {"headers_sent", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0, 1)
    )},
    {"http_build_url", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"http_get", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"http_head", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"http_negotiate_charset", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"http_negotiate_content_type", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"http_negotiate_language", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"http_post_data", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"http_post_fields", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(4)
    )},
    {"http_put_data", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"http_put_file", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"http_put_stream", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"http_request", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(4)
    )},
    {"idn_to_ascii", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"idn_to_utf8", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"intltz_get_canonical_id", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"intltz_get_offset", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3, 4)
    )},
    {"is_callable", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"krsort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"ksort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"ldap_control_paged_result_response", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 3)
    )},
    {"ldap_exop", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(4, 5)
    )},
    {"ldap_exop_passwd", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(),
      PhpLanguageLevel.PHP730, set(4)
    )},
    {"ldap_exop_sync", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(4, 5)
    )},
    {"ldap_get_option", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"ldap_parse_exop", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(),
      PhpLanguageLevel.PHP720, set(2, 3)
    )},
    {"ldap_parse_reference", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"ldap_parse_result", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 3, 4, 5),
      PhpLanguageLevel.PHP730, set(2, 3, 4, 5, 6)
    )},
    {"mb_convert_variables", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(-1, 2, 3)
    )},
    {"mb_ereg", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"mb_eregi", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"mb_parse_str", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"mbereg", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"mberegi", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"memcache_get", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"mqseries_back", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"mqseries_begin", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 3)
    )},
    {"mqseries_close", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3, 4)
    )},
    {"mqseries_cmit", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"mqseries_conn", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2, 3)
    )},
    {"mqseries_connx", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2, 3, 4)
    )},
    {"mqseries_disc", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"mqseries_get", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 3, 4, 5, 6, 7, 8)
    )},
    {"mqseries_inq", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(5, 7, 8, 9)
    )},
    {"mqseries_open", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 3, 4, 5)
    )},
    {"mqseries_put", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 3, 5, 6)
    )},
    {"mqseries_put1", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2, 3, 5, 6)
    )},
    {"mqseries_set", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(8, 9)
    )},
    {"msg_receive", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 4, 7)
    )},
    {"msg_send", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(5)
    )},
    {"mssql_bind", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"mysqli_bind_result", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"mysqli_poll", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0, 1, 2)
    )},
    {"mysqli_stmt_bind_param", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(-1, 2, 3),
      PhpLanguageLevel.PHP800, set(-1, 2)
    )},
    {"mysqli_stmt_bind_result", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(-1, 1, 2),
      PhpLanguageLevel.PHP800, set(-1, 1)
    )},
    {"natcasesort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"natsort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"ncurses_color_content", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2, 3)
    )},
    {"ncurses_getmaxyx", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"ncurses_getmouse", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"ncurses_getyx", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"ncurses_instr", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"ncurses_mouse_trafo", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0, 1)
    )},
    {"ncurses_mousemask", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"ncurses_pair_content", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"ncurses_wmouse_trafo", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"next", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"numfmt_parse", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"numfmt_parse_currency", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 3)
    )},
    {"oci_bind_array_by_name", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"oci_bind_by_name", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"oci_define_by_name", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"oci_fetch_all", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"ocibindbyname", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"ocidefinebyname", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"ocifetchinto", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"ocifetchstatement", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"odbc_fetch_into", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_cms_read", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_csr_export", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_csr_new", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_encrypt", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(),
      PhpLanguageLevel.PHP710, set(5)
    )},
    {"openssl_open", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_pkcs12_export", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_pkcs12_read", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_pkcs7_read", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_pkey_export", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_private_decrypt", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_private_encrypt", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_public_decrypt", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_public_encrypt", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_random_pseudo_bytes", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_seal", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2),
      PhpLanguageLevel.PHP700, set(1, 2, 5)
    )},
    {"openssl_sign", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"openssl_x509_export", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"parse_str", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"passthru", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"pcntl_sigprocmask", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"pcntl_sigtimedwait", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"pcntl_sigwaitinfo", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"pcntl_wait", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0),
      PhpLanguageLevel.PHP700, set(0, 2)
    )},
    {"pcntl_waitid", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"pcntl_waitpid", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1),
      PhpLanguageLevel.PHP700, set(1, 3)
    )},
    {"pfsockopen", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 3)
    )},
    {"preg_filter", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(4)
    )},
    {"preg_match", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"preg_match_all", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"preg_replace", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(4)
    )},
    {"preg_replace_callback", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(4)
    )},
    {"preg_replace_callback_array", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"prev", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"proc_open", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"reset", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"rsort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"settype", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"shuffle", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"similar_text", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"socket_create_pair", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"socket_getpeername", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"socket_getsockname", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"socket_recv", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"socket_recvfrom", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 4, 5)
    )},
    {"socket_recvmsg", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"socket_select", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0, 1, 2)
    )},
    {"sodium_add", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"sodium_crypto_generichash_final", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"sodium_crypto_generichash_update", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"sodium_crypto_secretstream_xchacha20poly1305_rekey", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"sodium_increment", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"sodium_memzero", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"sort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"sqlite_exec", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"sqlite_factory", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"sqlite_open", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"sqlite_popen", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"sqlite_query", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"sqlite_unbuffered_query", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"sscanf", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(-1, 2)
    )},
    {"ssh2_poll", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"str_ireplace", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"str_replace", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"stream_select", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0, 1, 2)
    )},
    {"stream_socket_accept", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"stream_socket_client", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"stream_socket_recvfrom", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(3)
    )},
    {"stream_socket_server", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1, 2)
    )},
    {"system", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"uasort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"uksort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"usort", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"wincache_ucache_dec", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"wincache_ucache_get", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"wincache_ucache_inc", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"xml_parse_into_struct", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2, 3)
    )},
    {"xmlrpc_decode_request", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(1)
    )},
    {"xmlrpc_set_type", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(0)
    )},
    {"yaml_parse", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"yaml_parse_file", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
    {"yaml_parse_url", Map.<PhpLanguageLevel, IntSet>of(
      PhpLanguageLevel.PHP560, set(2)
    )},
  };

  /**
   * Builds a fresh IntOpenHashSet for each table entry. A call with no arguments gives an empty
   * set, which mayBePassByRefInStdLibCall reads as a definite "no argument is by reference" at
   * that language level rather than as "unknown".
   */
  private static IntSet set(int... i) {
    // The varargs array is handed straight to the fastutil constructor, so a repeated position
    // such as set(1, 1) collapses into a single member.
    return new IntOpenHashSet(i);
  }

  /**
   * Standard library classes whose constructors don't modify global state
   */
  @VisibleForTesting
  public static final Set<String> STD_PURE_CONSTRUCTORS = Set.of(
    "\\amqpchannelexception",
    "\\amqpconnectionexception",
    "\\amqpenvelopeexception",
    "\\amqpexception",
    "\\amqpexchangeexception",
    "\\amqpexchangevalue",
    "\\amqpqueueexception",
    "\\amqpvalueexception",
    "\\argumentcounterror",
    "\\arithmeticerror",
    "\\assertionerror",
    "\\badfunctioncallexception",
    "\\badmethodcallexception",
    "\\closedgeneratorexception",
    "\\collator",
    "\\compileerror",
    "\\dateerror",
    "\\dateexception",
    "\\dateinvalidoperationexception",
    "\\dateinvalidtimezoneexception",
    "\\datemalformedintervalstringexception",
    "\\datemalformedperiodstringexception",
    "\\datemalformedstringexception",
    "\\dateobjecterror",
    "\\daterangeerror",
    "\\divisionbyzeroerror",
    "\\domainexception",
    "\\domexception",
    "\\error",
    "\\errorexception",
    "\\exception",
    "\\gearmanexception",
    "\\gmagickexception",
    "\\gmagickpixelexception",
    "\\httpencodingexception",
    "\\httpexception",
    "\\httpheaderexception",
    "\\httpinvalidparamexception",
    "\\httpmalformedheadersexception",
    "\\httpmessagetypeexception",
    "\\httpquerystringexception",
    "\\httprequestexception",
    "\\httprequestmethodexception",
    "\\httprequestpoolexception",
    "\\httpresponseexception",
    "\\httpruntimeexception",
    "\\httpsocketexception",
    "\\httpurlexception",
    "\\imagickdrawexception",
    "\\imagickexception",
    "\\imagickkernelexception",
    "\\imagickpixelexception",
    "\\imagickpixeliteratorexception",
    "\\intldateformatter",
    "\\intlexception",
    "\\intlrulebasedbreakiterator",
    "\\invalidargumentexception",
    "\\jsonexception",
    "\\jsonincrementalparser",
    "\\lengthexception",
    "\\logicexception",
    "\\memcachedexception",
    "\\messageformatter",
    "\\mongoconnectionexception",
    "\\mongocursorexception",
    "\\mongocursortimeoutexception",
    "\\mongoduplicatekeyexception",
    "\\mongoexception",
    "\\mongoexecutiontimeoutexception",
    "\\mongogridfsexception",
    "\\mongoprotocolexception",
    "\\mongoresultexception",
    "\\mongowriteconcernexception",
    "\\mysqli_sql_exception",
    "\\numberformatter",
    "\\oauthexception",
    "\\outofboundsexception",
    "\\outofrangeexception",
    "\\overflowexception",
    "\\parseerror",
    "\\pdflibexception",
    "\\pdoexception",
    "\\pharexception",
    "\\rangeexception",
    "\\rarexception",
    "\\redisclusterexception",
    "\\redisexception",
    "\\reflectionexception",
    "\\requestparsebodyexception",
    "\\resourcebundle",
    "\\runtimeexception",
    "\\simplexmlelement",
    "\\simplexmliterator",
    "\\snmpexception",
    "\\soapfault",
    "\\sodiumexception",
    "\\spoofchecker",
    "\\sqlite3exception",
    "\\sqliteexception",
    "\\typeerror",
    "\\uconverter",
    "\\underflowexception",
    "\\unexpectedvalueexception",
    "\\unhandledmatcherror",
    "\\v8jsmemorylimitexception",
    "\\v8jsscriptexception",
    "\\v8jstimelimitexception",
    "\\valueerror",
    "\\zmqcontextexception",
    "\\zmqdeviceexception",
    "\\zmqexception",
    "\\zmqpollexception",
    "\\zmqsocketexception"
  );

  /**
   * Standard library functions which doesn't modify global state
   */
  @VisibleForTesting
  //noinspection SpellCheckingInspection
  public static final Set<String> STD_PURE_FUNCTIONS = Set.of(
    "\\_",
    "\\abs",
    "\\acos",
    "\\acosh",
    "\\addcslashes",
    "\\addslashes",
    "\\apache_get_modules",
    "\\apache_get_version",
    "\\apache_getenv",
    "\\apache_request_headers",
    "\\array_change_key_case",
    "\\array_chunk",
    "\\array_column",
    "\\array_combine",
    "\\array_count_values",
    "\\array_diff",
    "\\array_diff_assoc",
    "\\array_diff_key",
    "\\array_fill",
    "\\array_fill_keys",
    "\\array_flip",
    "\\array_intersect",
    "\\array_intersect_assoc",
    "\\array_intersect_key",
    "\\array_is_list",
    "\\array_key_exists",
    "\\array_key_first",
    "\\array_key_last",
    "\\array_keys",
    "\\array_merge",
    "\\array_merge_recursive",
    "\\array_pad",
    "\\array_product",
    "\\array_replace",
    "\\array_replace_recursive",
    "\\array_reverse",
    "\\array_search",
    "\\array_slice",
    "\\array_sum",
    "\\array_uintersect_uassoc",
    "\\array_unique",
    "\\array_values",
    "\\asin",
    "\\asinh",
    "\\atan",
    "\\atan2",
    "\\atanh",
    "\\base64_decode",
    "\\base64_encode",
    "\\base_convert",
    "\\basename",
    "\\bcadd",
    "\\bccomp",
    "\\bcdiv",
    "\\bcmod",
    "\\bcmul",
    "\\bcpow",
    "\\bcpowmod",
    "\\bcsqrt",
    "\\bcsub",
    "\\bin2hex",
    "\\bindec",
    "\\boolval",
    "\\bzcompress",
    "\\bzdecompress",
    "\\bzerrno",
    "\\bzerror",
    "\\bzerrstr",
    "\\bzopen",
    "\\ceil",
    "\\checkdate",
    "\\checkdnsrr",
    "\\chop",
    "\\chr",
    "\\chunk_split",
    "\\class_implements",
    "\\class_parents",
    "\\collator_compare",
    "\\collator_create",
    "\\collator_get_attribute",
    "\\collator_get_error_message",
    "\\collator_get_locale",
    "\\collator_get_sort_key",
    "\\collator_get_strength",
    "\\compact",
    "\\convert_cyr_string",
    "\\convert_uudecode",
    "\\convert_uuencode",
    "\\cos",
    "\\cosh",
    "\\count",
    "\\count_chars",
    "\\crc32",
    "\\crypt",
    "\\ctype_alnum",
    "\\ctype_alpha",
    "\\ctype_cntrl",
    "\\ctype_digit",
    "\\ctype_graph",
    "\\ctype_lower",
    "\\ctype_print",
    "\\ctype_punct",
    "\\ctype_space",
    "\\ctype_upper",
    "\\ctype_xdigit",
    "\\curl_copy_handle",
    "\\curl_escape",
    "\\curl_file_create",
    "\\curl_multi_getcontent",
    "\\curl_multi_info_read",
    "\\curl_share_strerror",
    "\\curl_strerror",
    "\\curl_unescape",
    "\\curl_version",
    "\\current",
    "\\date_default_timezone_get",
    "\\datefmt_create",
    "\\datefmt_format",
    "\\datefmt_format_object",
    "\\datefmt_get_calendar",
    "\\datefmt_get_calendar_object",
    "\\datefmt_get_datetype",
    "\\datefmt_get_locale",
    "\\datefmt_get_pattern",
    "\\datefmt_get_timetype",
    "\\datefmt_get_timezone",
    "\\datefmt_get_timezone_id",
    "\\datefmt_is_lenient",
    "\\dcngettext",
    "\\decbin",
    "\\dechex",
    "\\decoct",
    "\\deflate_init",
    "\\deg2rad",
    "\\dirname",
    "\\dngettext",
    "\\doubleval",
    "\\escapeshellarg",
    "\\escapeshellcmd",
    "\\exp",
    "\\explode",
    "\\expm1",
    "\\extension_loaded",
    "\\fdiv",
    "\\filter_has_var",
    "\\filter_id",
    "\\filter_input",
    "\\filter_input_array",
    "\\filter_list",
    "\\filter_var",
    "\\filter_var_array",
    "\\floatval",
    "\\floor",
    "\\fmod",
    "\\func_get_arg",
    "\\func_get_args",
    "\\func_num_args",
    "\\gd_info",
    "\\geoip_continent_code_by_name",
    "\\geoip_country_code3_by_name",
    "\\geoip_country_code_by_name",
    "\\geoip_country_name_by_name",
    "\\geoip_database_info",
    "\\geoip_db_avail",
    "\\geoip_db_filename",
    "\\geoip_db_get_all_info",
    "\\geoip_id_by_name",
    "\\geoip_isp_by_name",
    "\\geoip_org_by_name",
    "\\geoip_record_by_name",
    "\\geoip_region_by_name",
    "\\geoip_region_name_by_code",
    "\\geoip_time_zone_by_country_and_region",
    "\\get_called_class",
    "\\get_cfg_var",
    "\\get_class",
    "\\get_class_methods",
    "\\get_class_vars",
    "\\get_debug_type",
    "\\get_extension_funcs",
    "\\get_html_translation_table",
    "\\get_loaded_extensions",
    "\\get_parent_class",
    "\\get_resource_id",
    "\\getallheaders",
    "\\gethostbyaddr",
    "\\gethostbyname",
    "\\gethostbynamel",
    "\\gethostname",
    "\\getmygid",
    "\\getmyinode",
    "\\getmypid",
    "\\getmyuid",
    "\\getprotobyname",
    "\\getprotobynumber",
    "\\getrandmax",
    "\\getservbyname",
    "\\getservbyport",
    "\\gettext",
    "\\gettype",
    "\\gmp_abs",
    "\\gmp_add",
    "\\gmp_and",
    "\\gmp_binomial",
    "\\gmp_cmp",
    "\\gmp_com",
    "\\gmp_div",
    "\\gmp_div_q",
    "\\gmp_div_qr",
    "\\gmp_div_r",
    "\\gmp_divexact",
    "\\gmp_export",
    "\\gmp_fact",
    "\\gmp_gcd",
    "\\gmp_gcdext",
    "\\gmp_hamdist",
    "\\gmp_import",
    "\\gmp_init",
    "\\gmp_intval",
    "\\gmp_invert",
    "\\gmp_jacobi",
    "\\gmp_kronecker",
    "\\gmp_lcm",
    "\\gmp_legendre",
    "\\gmp_mod",
    "\\gmp_mul",
    "\\gmp_neg",
    "\\gmp_nextprime",
    "\\gmp_or",
    "\\gmp_perfect_power",
    "\\gmp_perfect_square",
    "\\gmp_popcount",
    "\\gmp_pow",
    "\\gmp_powm",
    "\\gmp_prob_prime",
    "\\gmp_root",
    "\\gmp_rootrem",
    "\\gmp_scan0",
    "\\gmp_scan1",
    "\\gmp_sign",
    "\\gmp_sqrt",
    "\\gmp_sqrtrem",
    "\\gmp_strval",
    "\\gmp_sub",
    "\\gmp_testbit",
    "\\gmp_xor",
    "\\grapheme_stripos",
    "\\grapheme_stristr",
    "\\grapheme_strlen",
    "\\grapheme_strpos",
    "\\grapheme_strripos",
    "\\grapheme_strrpos",
    "\\grapheme_strstr",
    "\\grapheme_substr",
    "\\gzcompress",
    "\\gzdecode",
    "\\gzdeflate",
    "\\gzencode",
    "\\gzinflate",
    "\\gzuncompress",
    "\\hash",
    "\\hash_algos",
    "\\hash_copy",
    "\\hash_equals",
    "\\hash_file",
    "\\hash_hkdf",
    "\\hash_hmac",
    "\\hash_hmac_algos",
    "\\hash_hmac_file",
    "\\hash_init",
    "\\hash_pbkdf2",
    "\\headers_list",
    "\\hebrev",
    "\\hexdec",
    "\\html_entity_decode",
    "\\htmlentities",
    "\\htmlspecialchars",
    "\\htmlspecialchars_decode",
    "\\http_build_cookie",
    "\\http_build_query",
    "\\http_build_str",
    "\\http_cache_etag",
    "\\http_cache_last_modified",
    "\\http_chunked_decode",
    "\\http_date",
    "\\http_deflate",
    "\\http_get_request_body",
    "\\http_get_request_body_stream",
    "\\http_get_request_headers",
    "\\http_inflate",
    "\\http_match_etag",
    "\\http_match_modified",
    "\\http_match_request_header",
    "\\http_parse_cookie",
    "\\http_parse_headers",
    "\\http_parse_message",
    "\\http_parse_params",
    "\\http_request_body_encode",
    "\\http_request_method_exists",
    "\\http_request_method_name",
    "\\http_support",
    "\\hypot",
    "\\iconv",
    "\\iconv_get_encoding",
    "\\iconv_mime_decode",
    "\\iconv_mime_decode_headers",
    "\\iconv_mime_encode",
    "\\iconv_strlen",
    "\\iconv_strpos",
    "\\iconv_strrpos",
    "\\iconv_substr",
    "\\image_type_to_extension",
    "\\image_type_to_mime_type",
    "\\imagecolorat",
    "\\imagecolorclosest",
    "\\imagecolorclosestalpha",
    "\\imagecolorclosesthwb",
    "\\imagecolorexact",
    "\\imagecolorexactalpha",
    "\\imagecolorresolve",
    "\\imagecolorresolvealpha",
    "\\imagecolorsforindex",
    "\\imagecolorstotal",
    "\\imagecreate",
    "\\imagecreatefromstring",
    "\\imagecreatetruecolor",
    "\\imagefontheight",
    "\\imagefontwidth",
    "\\imageftbbox",
    "\\imagegetinterpolation",
    "\\imagegrabscreen",
    "\\imagegrabwindow",
    "\\imageistruecolor",
    "\\imagesx",
    "\\imagesy",
    "\\imagettfbbox",
    "\\imagetypes",
    "\\implode",
    "\\in_array",
    "\\inet_ntop",
    "\\inet_pton",
    "\\inflate_get_read_len",
    "\\inflate_get_status",
    "\\inflate_init",
    "\\intcal_get_maximum",
    "\\intdiv",
    "\\intl_error_name",
    "\\intl_get",
    "\\intl_is_failure",
    "\\intlcal_after",
    "\\intlcal_before",
    "\\intlcal_create_instance",
    "\\intlcal_equals",
    "\\intlcal_field_difference",
    "\\intlcal_from_date_time",
    "\\intlcal_get",
    "\\intlcal_get_actual_maximum",
    "\\intlcal_get_actual_minimum",
    "\\intlcal_get_available_locales",
    "\\intlcal_get_day_of_week_type",
    "\\intlcal_get_first_day_of_week",
    "\\intlcal_get_greatest_minimum",
    "\\intlcal_get_keyword_values_for_locale",
    "\\intlcal_get_least_maximum",
    "\\intlcal_get_locale",
    "\\intlcal_get_maximum",
    "\\intlcal_get_minimal_days_in_first_week",
    "\\intlcal_get_minimum",
    "\\intlcal_get_repeated_wall_time_option",
    "\\intlcal_get_skipped_wall_time_option",
    "\\intlcal_get_time",
    "\\intlcal_get_time_zone",
    "\\intlcal_get_type",
    "\\intlcal_get_weekend_transition",
    "\\intlcal_greates_minimum",
    "\\intlcal_in_daylight_time",
    "\\intlcal_is_equivalent_to",
    "\\intlcal_is_lenient",
    "\\intlcal_is_set",
    "\\intlcal_is_weekend",
    "\\intlcal_to_date_time",
    "\\intlgregcal_create_instance",
    "\\intlgregcal_get_gregorian_change",
    "\\intlgregcal_is_leap_year",
    "\\intltz_count_equivalent_ids",
    "\\intltz_create_default",
    "\\intltz_create_enumeration",
    "\\intltz_create_time_zone",
    "\\intltz_create_time_zone_id_enumeration",
    "\\intltz_from_date_time_zone",
    "\\intltz_getGMT",
    "\\intltz_get_canonical_id",
    "\\intltz_get_display_name",
    "\\intltz_get_dst_savings",
    "\\intltz_get_equivalent_id",
    "\\intltz_get_gmt",
    "\\intltz_get_id",
    "\\intltz_get_offset",
    "\\intltz_get_raw_offset",
    "\\intltz_get_region",
    "\\intltz_get_tz_data_version",
    "\\intltz_get_unknown",
    "\\intltz_has_same_rules",
    "\\intltz_to_date_time_zone",
    "\\intltz_use_daylight_time",
    "\\intlz_create_default",
    "\\intval",
    "\\ip2long",
    "\\iptcparse",
    "\\is_a",
    "\\is_array",
    "\\is_bool",
    "\\is_countable",
    "\\is_double",
    "\\is_finite",
    "\\is_float",
    "\\is_infinite",
    "\\is_int",
    "\\is_integer",
    "\\is_iterable",
    "\\is_long",
    "\\is_nan",
    "\\is_null",
    "\\is_numeric",
    "\\is_object",
    "\\is_real",
    "\\is_resource",
    "\\is_scalar",
    "\\is_string",
    "\\is_subclass_of",
    "\\iterator_count",
    "\\join",
    "\\key",
    "\\key_exists",
    "\\lcfirst",
    "\\locale_accept_from_http",
    "\\locale_canonicalize",
    "\\locale_compose",
    "\\locale_filter_matches",
    "\\locale_get_all_variants",
    "\\locale_get_default",
    "\\locale_get_display_language",
    "\\locale_get_display_name",
    "\\locale_get_display_region",
    "\\locale_get_display_script",
    "\\locale_get_display_variant",
    "\\locale_get_keywords",
    "\\locale_get_primary_language",
    "\\locale_get_region",
    "\\locale_get_script",
    "\\locale_lookup",
    "\\locale_parse",
    "\\log",
    "\\log10",
    "\\log1p",
    "\\long2ip",
    "\\ltrim",
    "\\max",
    "\\mb_check_encoding",
    "\\mb_chr",
    "\\mb_convert_case",
    "\\mb_convert_encoding",
    "\\mb_convert_kana",
    "\\mb_decode_mimeheader",
    "\\mb_decode_numericentity",
    "\\mb_detect_encoding",
    "\\mb_encode_mimeheader",
    "\\mb_encode_numericentity",
    "\\mb_encoding_aliases",
    "\\mb_ereg_match",
    "\\mb_ereg_replace",
    "\\mb_ereg_search",
    "\\mb_ereg_search_getpos",
    "\\mb_ereg_search_getregs",
    "\\mb_ereg_search_pos",
    "\\mb_ereg_search_regs",
    "\\mb_ereg_search_setpos",
    "\\mb_eregi_replace",
    "\\mb_get_info",
    "\\mb_http_input",
    "\\mb_list_encodings",
    "\\mb_ord",
    "\\mb_output_handler",
    "\\mb_preferred_mime_name",
    "\\mb_scrub",
    "\\mb_split",
    "\\mb_str_split",
    "\\mb_strcut",
    "\\mb_strimwidth",
    "\\mb_stripos",
    "\\mb_stristr",
    "\\mb_strlen",
    "\\mb_strpos",
    "\\mb_strrchr",
    "\\mb_strrichr",
    "\\mb_strripos",
    "\\mb_strrpos",
    "\\mb_strstr",
    "\\mb_strtolower",
    "\\mb_strtoupper",
    "\\mb_strwidth",
    "\\mb_substr",
    "\\mb_substr_count",
    "\\mbereg_search_setpos",
    "\\md5",
    "\\metaphone",
    "\\method_exists",
    "\\mhash",
    "\\mhash_count",
    "\\mhash_get_block_size",
    "\\mhash_get_hash_name",
    "\\mhash_keygen_s2k",
    "\\min",
    "\\msgfmt_create",
    "\\msgfmt_format",
    "\\msgfmt_format_message",
    "\\msgfmt_get_locale",
    "\\msgfmt_get_pattern",
    "\\msgfmt_parse",
    "\\msgfmt_parse_message",
    "\\mt_getrandmax",
    "\\net_get_interfaces",
    "\\ngettext",
    "\\nl2br",
    "\\normalizer_get_raw_decomposition",
    "\\normalizer_is_normalized",
    "\\normalizer_normalize",
    "\\number_format",
    "\\numfmt_create",
    "\\numfmt_format",
    "\\numfmt_format_currency",
    "\\numfmt_get_attribute",
    "\\numfmt_get_locale",
    "\\numfmt_get_pattern",
    "\\numfmt_get_symbol",
    "\\numfmt_get_text_attribute",
    "\\numfmt_parse",
    "\\ob_etaghandler",
    "\\ob_iconv_handler",
    "\\octdec",
    "\\ord",
    "\\pack",
    "\\parse_ini_string",
    "\\parse_url",
    "\\pcntl_getpriority",
    "\\pcntl_strerror",
    "\\pcntl_wexitstatus",
    "\\pcntl_wifcontinued",
    "\\pcntl_wifexited",
    "\\pcntl_wifsignaled",
    "\\pcntl_wifstopped",
    "\\pcntl_wstopsig",
    "\\pcntl_wtermsig",
    "\\pdo_drivers",
    "\\php_ini_loaded_file",
    "\\php_ini_scanned_files",
    "\\php_logo_guid",
    "\\php_sapi_name",
    "\\phpversion",
    "\\pi",
    "\\pos",
    "\\posix_ctermid",
    "\\posix_getegid",
    "\\posix_geteuid",
    "\\posix_getgid",
    "\\posix_getgrgid",
    "\\posix_getgrnam",
    "\\posix_getgroups",
    "\\posix_getlogin",
    "\\posix_getpgid",
    "\\posix_getpgrp",
    "\\posix_getpid",
    "\\posix_getppid",
    "\\posix_getpwnam",
    "\\posix_getpwuid",
    "\\posix_getrlimit",
    "\\posix_getsid",
    "\\posix_getuid",
    "\\posix_initgroups",
    "\\posix_isatty",
    "\\posix_strerror",
    "\\posix_times",
    "\\posix_ttyname",
    "\\posix_uname",
    "\\pow",
    "\\preg_grep",
    "\\preg_quote",
    "\\preg_split",
    "\\property_exists",
    "\\quoted_printable_decode",
    "\\quoted_printable_encode",
    "\\quotemeta",
    "\\rad2deg",
    "\\range",
    "\\rawurldecode",
    "\\rawurlencode",
    "\\resourcebundle_count",
    "\\resourcebundle_create",
    "\\resourcebundle_get",
    "\\resourcebundle_locales",
    "\\round",
    "\\rtrim",
    "\\sha1",
    "\\sin",
    "\\sinh",
    "\\sizeof",
    "\\soundex",
    "\\spl_classes",
    "\\spl_object_hash",
    "\\sprintf",
    "\\sqrt",
    "\\str_contains",
    "\\str_ends_with",
    "\\str_getcsv",
    "\\str_pad",
    "\\str_repeat",
    "\\str_rot13",
    "\\str_split",
    "\\str_starts_with",
    "\\str_word_count",
    "\\strcasecmp",
    "\\strchr",
    "\\strcmp",
    "\\strcoll",
    "\\strcspn",
    "\\stream_is_local",
    "\\stream_isatty",
    "\\strip_tags",
    "\\stripcslashes",
    "\\stripos",
    "\\stripslashes",
    "\\stristr",
    "\\strlen",
    "\\strnatcasecmp",
    "\\strnatcmp",
    "\\strncasecmp",
    "\\strncmp",
    "\\strpbrk",
    "\\strpos",
    "\\strrchr",
    "\\strrev",
    "\\strripos",
    "\\strrpos",
    "\\strspn",
    "\\strstr",
    "\\strtolower",
    "\\strtoupper",
    "\\strtr",
    "\\strval",
    "\\substr",
    "\\substr_compare",
    "\\substr_count",
    "\\substr_replace",
    "\\tan",
    "\\tanh",
    "\\timezone_abbreviations_list",
    "\\timezone_name_get",
    "\\timezone_version_get",
    "\\token_get_all",
    "\\token_name",
    "\\transliterator_create",
    "\\transliterator_create_from_rules",
    "\\transliterator_create_inverse",
    "\\transliterator_list_ids",
    "\\transliterator_transliterate",
    "\\trim",
    "\\ucfirst",
    "\\ucwords",
    "\\unpack",
    "\\urldecode",
    "\\urlencode",
    "\\utf8_decode",
    "\\utf8_encode",
    "\\version_compare",
    "\\vsprintf",
    "\\wordwrap",
    "\\xml_error_string",
    "\\xml_get_current_byte_index",
    "\\xml_get_current_column_number",
    "\\xml_get_current_line_number",
    "\\xml_get_error_code",
    "\\xml_parser_create",
    "\\xml_parser_create_ns",
    "\\xml_parser_get_option",
    "\\zend_version",
    "\\zlib_decode",
    "\\zlib_encode",
    "\\zlib_get_coding_type"
  );

  /**
   * Standard library functions which doesn't modify global state, but read global state
   */
  @VisibleForTesting
  //noinspection SpellCheckingInspection
  public static final Set<String> STD_GLOBAL_PURE_FUNCTIONS = Set.of(
    "\\class_exists",
    "\\cli_get_process_title",
    "\\collator_get_error_code",
    "\\connection_aborted",
    "\\connection_status",
    "\\constant",
    "\\curl_errno",
    "\\curl_error",
    "\\curl_getinfo",
    "\\curl_multi_errno",
    "\\curl_share_errno",
    "\\date",
    "\\date_create",
    "\\date_create_from_format",
    "\\date_create_immutable",
    "\\date_create_immutable_from_format",
    "\\date_diff",
    "\\date_format",
    "\\date_get_last_errors",
    "\\date_interval_create_from_date_string",
    "\\date_interval_format",
    "\\date_offset_get",
    "\\date_parse",
    "\\date_parse_from_format",
    "\\date_sun_info",
    "\\date_sunrise",
    "\\date_sunset",
    "\\date_timestamp_get",
    "\\date_timezone_get",
    "\\datefmt_get_error_code",
    "\\datefmt_get_error_message",
    "\\debug_backtrace",
    "\\defined",
    "\\disk_free_space",
    "\\error_get_last",
    "\\disk_total_space",
    "\\diskfreespace",
    "\\enum_exists",
    "\\feof",
    "\\file",
    "\\file_exists",
    "\\file_get_contents",
    "\\fileatime",
    "\\filectime",
    "\\filegroup",
    "\\fileinode",
    "\\filemtime",
    "\\fileowner",
    "\\fileperms",
    "\\filesize",
    "\\filetype",
    "\\fnmatch",
    "\\fstat",
    "\\ftell",
    "\\ftok",
    "\\function_exists",
    "\\gc_enabled",
    "\\gc_status",
    "\\get_browser",
    "\\get_current_user",
    "\\get_declared_classes",
    "\\get_declared_interfaces",
    "\\get_declared_traits",
    "\\get_defined_constants",
    "\\get_defined_functions",
    "\\get_defined_vars",
    "\\get_headers",
    "\\get_include_path",
    "\\get_included_files",
    "\\get_meta_tags",
    "\\get_object_vars",
    "\\get_required_files",
    "\\get_resource_type",
    "\\get_resources",
    "\\getcwd",
    "\\getdate",
    "\\getenv",
    "\\getlastmod",
    "\\getopt",
    "\\getrusage",
    "\\gettimeofday",
    "\\glob",
    "\\gmdate",
    "\\gmmktime",
    "\\hrtime",
    "\\idate",
    "\\ini_get",
    "\\ini_get_all",
    "\\interface_exists",
    "\\intl_get_error_code",
    "\\intl_get_error_message",
    "\\intlcal_get_error_code",
    "\\intlcal_get_error_message",
    "\\intlcal_get_now",
    "\\intltz_get_error_code",
    "\\intltz_get_error_message",
    "\\is_dir",
    "\\is_executable",
    "\\is_file",
    "\\is_link",
    "\\is_readable",
    "\\is_uploaded_file",
    "\\is_writable",
    "\\is_writeable",
    "\\json_last_error",
    "\\json_last_error_msg",
    "\\libxml_get_errors",
    "\\libxml_get_last_error",
    "\\linkinfo",
    "\\localeconv",
    "\\localtime",
    "\\lstat",
    "\\md5_file",
    "\\memory_get_peak_usage",
    "\\memory_get_usage",
    "\\microtime",
    "\\mktime",
    "\\msgfmt_get_error_code",
    "\\msgfmt_get_error_message",
    "\\nl_langinfo",
    "\\numfmt_get_error_code",
    "\\numfmt_get_error_message",
    "\\ob_get_clean",
    "\\ob_get_contents",
    "\\ob_get_flush",
    "\\ob_get_length",
    "\\ob_get_level",
    "\\ob_get_status",
    "\\parse_ini_file",
    "\\pathinfo",
    "\\pcntl_errno",
    "\\pcntl_get_last_error",
    "\\php_strip_whitespace",
    "\\php_uname",
    "\\posix_errno",
    "\\posix_get_last_error",
    "\\posix_getcwd",
    "\\preg_last_error",
    "\\preg_last_error_msg",
    "\\readlink",
    "\\realpath",
    "\\realpath_cache_get",
    "\\realpath_cache_size",
    "\\resourcebundle_get_error_code",
    "\\resourcebundle_get_error_message",
    "\\sha1_file",
    "\\stat",
    "\\stream_get_filters",
    "\\stream_get_transports",
    "\\stream_get_wrappers",
    "\\strptime",
    "\\strtotime",
    "\\sys_getloadavg",
    "\\timezone_identifiers_list",
    "\\timezone_location_get",
    "\\timezone_name_from_abbr",
    "\\timezone_offset_get",
    "\\timezone_open",
    "\\timezone_transitions_get",
    "\\trait_exists",
    "\\transliterator_get_error_code",
    "\\transliterator_get_error_message",
    "\\uniqid"
  );

  /**
   * The union of the pure and the global-reading pure sets. isStdPureFunction uses it when reading
   * global state is acceptable, and mayBePassByRef uses it to answer NO for any recognised pure
   * call.
   */
  private static final @NotNull Set<String> STD_ALL_PURE_FUNCTIONS =
    ContainerUtil.union(STD_PURE_FUNCTIONS, STD_GLOBAL_PURE_FUNCTIONS);

  /**
   * Matches the elements that own use statements: the file itself, for code outside any namespace
   * block, and each namespace. findScopeForUseOperator climbs to the nearest such element, and
   * isScopeForUseOperator tests a single one.
   */
  private static final Condition<PsiElement> USE_OPERATOR_SCOPES_CONDITION = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      // No other element kind qualifies, so a class or function body is never treated as a scope
      // for imports.
      return element instanceof PhpFile || element instanceof PhpNamespace;
    }
  };
  /**
   * Matches switch along with the four loop kinds (for, while, do-while and foreach), which are
   * the constructs PHP lets break and continue target. A caller that searches upward with this
   * condition therefore stops at a switch when the switch is nearer than any loop.
   */
  public static final Condition<PsiElement> LOOP_STATEMENTS = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return element instanceof PhpSwitch
             || element instanceof For
             || element instanceof While
             || element instanceof DoWhile
             || element instanceof ForeachStatement;
    }
  };

  /**
   * Binary operators treated as associative: arithmetic plus and string concatenation.
   */
  public static final TokenSet tsASSOCIATIVE_OPS = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opCONCAT);


  /**
   * Never instantiated; every member is reached statically.
   */
  private PhpCodeInsightUtil() {
  }

  /**
   * Evaluates a literal to an int, or returns null. Surrounding parentheses are removed first, so
   * (5) gives 5. Only NUMBER elements count. An integer token goes through Integer.parseInt, and a
   * float token is parsed as a float and truncated toward zero, so 3.9 gives 3. Any other element,
   * such as a constant or a variable, gives null, as does text the parser rejects.
   */
  public static @Nullable Integer toInt(@Nullable PsiElement label){
    if (label == null) return null;
    // unparenthesize can itself return null, which is why null is checked a second time.
    label = PhpPsiUtil.unparenthesize(label);
    if (label == null) return null;
    final ASTNode elementNode = label.getNode();
    final IElementType elementType = elementNode.getElementType();
    if (PhpElementTypes.NUMBER.equals(elementType)) {
      final ASTNode childNode = elementNode.getFirstChildNode();
      // A NUMBER node without a child token carries no literal to read.
      if (childNode == null) return null;
      final IElementType childNodeType = childNode.getElementType();
      if (PhpTokenTypes.tsINTEGERS.contains(childNodeType)) {
        try {
          // Text outside the int range, such as 3000000000, makes parseInt throw; the method then
          // returns null instead of a wrapped value.
          return Integer.parseInt(PhpPsiUtil.getLiteralText(childNode.getPsi()));
        }
        catch (NumberFormatException e) {
          return null;
        }
      }
      else if (PhpTokenTypes.FLOAT_LITERAL.equals(childNodeType)){
        try {
          // The cast follows Java narrowing rules. 1e20 clamps to Integer.MAX_VALUE. Float
          // precision also applies before the cast, so 16777217.5 comes back as 16777216.
          return (int) Float.parseFloat(PhpPsiUtil.getLiteralText(childNode.getPsi()));
        }
        catch (NumberFormatException ignore) {
          return null;
        }
      }
    }

    return null;
  }

  /**
   * Returns the literal's contents only when the literal has no PSI children. A literal with any
   * child element gives null.
   */
  public static @Nullable String toString(@NotNull final StringLiteralExpression stringLiteralExpression) {
    if (stringLiteralExpression.getChildren().length == 0) {
      return stringLiteralExpression.getContents();
    }
    return null;
  }

  /**
   * Same as toString(psiElement, true), so numeric literals are also turned into their text.
   */
  public static @Nullable String toString(@NotNull PsiElement psiElement) {
    return toString(psiElement, true);
  }

  /**
   * Folds a constant string expression into its value, or returns null when any part is not known
   * statically. It handles string literals, numbers (only when allowCasting is true), Foo::class,
   * __NAMESPACE__, and concatenations by recursing into both operands. Example: 'ab' . 12 gives
   * "ab12" with allowCasting and null without it, because the right operand then fails.
   */
  public static @Nullable String toString(@Nullable PsiElement psiElement, boolean allowCasting) {
    if (psiElement == null) return null;

    final ASTNode elementNode = psiElement.getNode();
    final IElementType elementType = elementNode.getElementType();
    if (psiElement instanceof StringLiteralExpression) {
      return toString((StringLiteralExpression)psiElement);
    }
    else if (allowCasting && elementType == PhpElementTypes.NUMBER) {
      // The number keeps its literal text; it is not converted. So 0x1A stays as written rather
      // than becoming 26.
      return PhpPsiUtil.getLiteralText(psiElement);
    }
    else if (psiElement instanceof ClassConstantReference &&
             PhpLangUtil.equalsClassConstantNames(((ClassConstantReference)psiElement).getName(), "class")) {
      // Only a Foo::class form whose left side is a ClassReference produces a value, namely that
      // reference's FQN. Any other left side falls through to the final null.
      PhpExpression reference = ((ClassConstantReference)psiElement).getClassReference();
      if (reference instanceof ClassReference) {
        return ((ClassReference)reference).getFQN();
      }
    }
    // __NAMESPACE__
    else if (PhpDefineImpl.isNamespaceConstant(psiElement)) {
      // The name of the namespace that encloses the constant, converted by PhpLangUtil.toName.
      return PhpLangUtil.toName(PhpNamedElementImpl.getNamespace(psiElement));
    }
    else if (psiElement instanceof ConcatenationExpression) {
      // Both operands must fold; a single unknown side makes the whole concatenation null.
      String left = toString(((ConcatenationExpression)psiElement).getLeftOperand(), allowCasting);
      String right = toString(((ConcatenationExpression)psiElement).getRightOperand(), allowCasting);
      if (left != null && right != null) {
        return left + right;
      }
    }

    return null;
  }

  public static boolean isEmptyBody(@NotNull Function function){
    final GroupStatement child = PsiTreeUtil.findChildOfType(function, GroupStatement.class);
    if (child != null)
    {
      for (PsiElement psiElement : child.getChildren())
      {
        // Children that are not PhpPsiElement are skipped, and so are doc elements. Any other
        // child, even an empty statement, makes the body non-empty.
        if (psiElement instanceof PhpPsiElement && !(psiElement instanceof PhpDocPsiElement)) return false;
      }
    }
    return true;
  }

  /**
   * True only for a constant reference whose name is null in any letter case (null, NULL, Null). A
   * string 'null', or a variable that holds null, gives false.
   */
  public static boolean isNull(@Nullable PsiElement value) {
    if (value instanceof ConstantReference) {
      final String name = ((ConstantReference)value).getName();
      if (name != null && PhpLangUtil.equalsIgnoreCase("null", name)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Decides from the immediate parent alone whether the value of element is consumed. It recurses
   * only through silence operators and ternary branches. The element must have a parent, because
   * the parent's node is read without a null check. Any parent not matched below counts as using
   * the value.
   */
  public static boolean isResultUsed(@NotNull PsiElement element) {
    final PsiElement parent = element.getParent();
    if (parent instanceof PhpUse) {
      // A name inside a use clause is a declaration, not an expression whose value is read.
      return false;
    }
    final IElementType parentNodeType = parent.getNode().getElementType();
    // The element-type check narrows Statement subclasses to plain expression statements, whose
    // value is discarded, as in `foo();`.
    if (parent instanceof Statement && parentNodeType == PhpElementTypes.STATEMENT) {
      return false;
    }
    else if (parent instanceof For) {
      // only the conditional expressions of a for statement use their result
      if (ArrayUtil.contains(element, ((For)parent).getConditionalExpressions())) {
        return true;
      }
      return false;
    }
    else if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
      // An element sitting directly in a statement group has no consumer.
      return false;
    }
    else if (parent instanceof UnaryExpression && isSilenceExpression((UnaryExpression)parent)) {
      // silence expression isn't real unused statement
      return isResultUsed(parent);
    }
    else if (parent instanceof TernaryExpression && element != ((TernaryExpression)parent).getCondition()) {
      // A ternary branch is used only if the whole ternary is. The condition always counts as
      // used, because it decides which branch runs.
      return isResultUsed(parent);
    }
    return true;
  }


  public static boolean isIncrementOrDecrementExpression(@NotNull UnaryExpression expression) {
    // Matches the prefix and postfix ++/-- forms by element type; other unary operators such as !
    // or - do not match.
    return PhpPsiUtil.isOfType(expression, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION);
  }

  public static boolean isSilenceExpression(@NotNull UnaryExpression expression) {
    // True only for the error-suppression operator @.
    return PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opSILENCE);
  }

  /**
   * For foreach ($a as $k => &$v), true when the nearest non-whitespace sibling before the given
   * key or value is the & token.
   */
  public static boolean isForeachKeyOrValueAssignedByReference(@NotNull PhpReference key){
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);
    return prevSibling != null && PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType();
  }

  /**
   * True when some class for some FQN in the type has the named method and the class containing
   * that method is not the one PhpLangUtil.isObject matches. A null name gives false without any
   * index lookup. getAnyByFQN may return several classes for one FQN, and any of them can supply
   * the method.
   */
  public static boolean hasMagicMethod(@NotNull PhpType type, @NotNull PhpIndex index, @Nullable String magicName) {
    if (magicName != null) {
      for (String fqn : type.getTypes()) {
        final Collection<PhpClass> classes = index.getAnyByFQN(fqn);
        for (PhpClass aClass : classes) {
          final Method method = aClass.findMethodByName(magicName);
          if (method != null) {
            PhpClass containingClass = method.getContainingClass();
            if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }


  public static boolean isScopeForUseOperator(@NotNull PhpPsiElement psiElement) {
    // Tests the element itself, not its ancestors; use findScopeForUseOperator to climb.
    return USE_OPERATOR_SCOPES_CONDITION.value(psiElement);
  }

  public static @Nullable PhpPsiElement findScopeForUseOperator (@Nullable PsiElement psiElement) {
    // Returns the nearest enclosing file or namespace, or null.
    return PhpPsiUtil.getParentByCondition(psiElement, false, USE_OPERATOR_SCOPES_CONDITION);
  }

  public static boolean hasQualifier(@NotNull PhpReferenceBase reference) {
    // A qualifier is either a namespace part, such as Foo\ in Foo\Bar, or a leading namespace
    // keyword, as in namespace\Bar.
    return PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF) != null
           || PhpPsiUtil.isOfType(reference.getFirstChild(), PhpTokenTypes.kwNAMESPACE);
  }

  public static boolean hasQualifier(@NotNull String name) {
    // The string form counts any backslash, so a fully qualified "\Foo" is also treated as
    // qualified.
    return name.contains("\\");
  }

  public static @NotNull String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn,
                                                    boolean useCurrentNamespace, boolean allowClassAliases) {
    // PhpType.applyIntersectionTypesAware passes fqn, or the parts of an intersection type,
    // through doCreateQualifiedName, so each part gets its own shortest name.
    return PhpType.applyIntersectionTypesAware(
      fqn,
      s -> doCreateQualifiedName(scopeForUseOperator, s, useCurrentNamespace, allowClassAliases)
    );
  }

  /**
   * Picks the name to write for fqn inside the given file or namespace. Primitive types are
   * returned as is. A type in the scope's own namespace is returned as its short name. Otherwise
   * the method starts from fqn, optionally strips the current namespace prefix, and then lets each
   * import offer a shorter form. The result is fqn itself when nothing shorter applies.
   */
  private static @NotNull String doCreateQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn,
                                                       boolean useCurrentNamespace, boolean allowClassAliases) {
    // fqn must already be fully qualified; the contract check rejects relative names.
    PhpContractUtil.assertFqn(fqn);

    if (PhpType.isPrimitiveType(fqn)) {
      // Primitive types such as int or string are never imported, so only their presentable form
      // is needed.
      return PhpLangUtil.toPresentableFQN(fqn);
    }
    else if (isSameNamespace(scopeForUseOperator, fqn)) {
      String shortName = PhpLangUtil.toShortName(fqn);
      // If an import already claims the short name, writing it would resolve to the imported
      // class. Example: in namespace \App with `use Lib\Foo;`, \App\Foo comes back as \App\Foo
      // rather than Foo.
      if (isAliasUsed(scopeForUseOperator, shortName)) {
        return fqn;
      }
      return shortName;
    }

    String qualifiedName = fqn;

    String namespaceFqn;
    // if scope is namespace and it use current namespace name
    if (useCurrentNamespace &&
        scopeForUseOperator instanceof PhpNamespace &&
        PhpLangUtil.isFqn((namespaceFqn = ((PhpNamespace)scopeForUseOperator).getFQN())) &&
        !PhpLangUtil.isGlobalNamespaceFQN(namespaceFqn)) {
      // The prefix includes the trailing backslash, so in namespace \App the name \App\Sub\Bar
      // becomes Sub\Bar while \Application\X stays untouched. The global namespace, and a
      // namespace without an FQN, are skipped.
      String prefix = namespaceFqn + "\\";
      qualifiedName = StringUtil.trimStart(fqn, prefix);
    }

    // prefer the shortest name reachable through the imports
    for (@NotNull PhpUseList anImport : collectImports(scopeForUseOperator)) {
      // Any unqualified candidate replaces the current name whatever its length, while a qualified
      // candidate replaces it only when strictly shorter. Example: with `use Lib\Util;` the name
      // \Lib\Util\Str becomes Util\Str, which beats \Lib\Util\Str on length.
      for (PhpUse declaration : anImport.getDeclarations()) {
        String name = createQualifiedName(fqn, declaration.getFQN(), declaration.getAliasName(), allowClassAliases);
        if (name != null && (!hasQualifier(name) || name.length() < qualifiedName.length())) {
          qualifiedName = name;
        }
      }
    }

    return qualifiedName;
  }


  /**
   * True when any declaration in the scope's imports has the given name, compared
   * case-insensitively under class-name rules.
   */
  private static boolean isAliasUsed(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String name) {
    for (@NotNull PhpUseList anImport : collectImports(scopeForUseOperator)) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        if (PhpLangUtil.equalsClassNames(declaration.getName(), name)) {
          return true;
        }
      }
    }
    return false;
  }


  public static @NotNull String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    // Defaults: strip the current namespace and allow class aliases.
    return createQualifiedName(scopeForUseOperator, fqn, true, true);
  }

  public static @NotNull String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn,
                                                    @Nullable PhpReference nameHolder, boolean useCurrentNamespace) {
    // Keeps class aliases allowed and leaves the current-namespace choice to the caller.
    return createQualifiedName(scopeForUseOperator, fqn, nameHolder, useCurrentNamespace, true);
  }

  public static @NotNull String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn,
                                                    @Nullable PhpReference nameHolder, boolean useCurrentNamespace,
                                                    boolean allowClassAliases) {
    // A name written inside a non-trait use clause is given as the FQN minus its leading
    // backslash, because use clauses take fully qualified names: \Foo\Bar becomes Foo\Bar. Trait
    // uses inside a class body follow the normal path.
    if (nameHolder != null) {
      final PsiElement parent = nameHolder.getParent();
      if (parent instanceof PhpUse && !((PhpUse)parent).isTraitImport()) {
        return StringUtil.trimStart(fqn, "\\");
      }
    }

    return createQualifiedName(scopeForUseOperator, fqn, useCurrentNamespace, allowClassAliases);
  }

  /**
   * Tries to express fqn through one import of importedFqn, optionally aliased; returns null when
   * that import cannot reach fqn. Either the import names fqn itself, giving its alias or short
   * name, or it names a namespace that contains fqn, giving the alias or the imported short name
   * followed by the rest of the path. Both inputs must be fully qualified, and the alias must be a
   * plain name without a backslash.
   */
  public static @Nullable String createQualifiedName(@NotNull String fqn, @NotNull String importedFqn, @Nullable String alias,
                                                     boolean allowClassAliases) {
    PhpContractUtil.assertFqn(fqn);
    PhpContractUtil.assertFqn(importedFqn);
    PhpContractUtil.assertNoQualifier(alias);

    // A trailing [] array suffix on fqn is ignored for the match, so \Foo[] is still matched by an
    // import of \Foo.
    if (PhpLangUtil.equalsClassNames(StringUtil.trimEnd(fqn, "[]"), importedFqn)) {
      if (!allowClassAliases && alias != null) {
        // With aliases disallowed, an aliased exact match gives null, so the caller keeps another
        // candidate.
        return null;
      }

      // An alias keeps the array suffix: `use Foo as F` turns \Foo[] into F[].
      return alias != null ? (PhpType.isPluralType(fqn) ? alias + "[]" : alias) : PhpLangUtil.toShortName(fqn);
    }
    else {
      // Otherwise importedFqn must be fqn's parent namespace or one of its ancestors, checked on a
      // segment boundary by isAliassed.
      String parentNamespaceFQN = PhpLangUtil.getParentNamespaceFQN(fqn);
      if (isAliassed(importedFqn, parentNamespaceFQN)) {
        if (alias != null) {
          // Example: `use Lib\Util as U` turns \Lib\Util\Str into U + \Str = U\Str.
          return alias + StringUtil.trimStart(fqn, importedFqn);
        }
        else {
          // Example: for \Lib\Util\Str and an import of \Lib\Util, removing the importer's parent
          // \Lib leaves \Util\Str, and the leading backslash is then trimmed to give Util\Str.
          String qualifiedName = StringUtil.trimStart(fqn, PhpLangUtil.getParentNamespaceFQN(importedFqn));
          return StringUtil.trimStart(qualifiedName, "\\");
        }
      }
    }

    return null;
  }

  /**
   * Case-sensitive prefix test that only accepts a match ending at a namespace boundary. Example:
   * \Lib is a prefix of \Library\X, but the character after it is r rather than a backslash, so
   * the result is false. An exact match is accepted.
   */
  private static boolean isAliassed(@NotNull String importedFqn, @NotNull String parentNamespaceFQN) {
    if (!StringUtil.startsWith(parentNamespaceFQN, importedFqn)) {
      return false;
    }
    return (parentNamespaceFQN.length() == importedFqn.length()) ||
           (parentNamespaceFQN.charAt(importedFqn.length()) == "\\".charAt(0));
  }

  /**
   * Returns the use lists that apply to a file or namespace scope, through a value cached on that
   * element. The value is rebuilt after any PSI change in the project, so repeated calls within
   * one analysis pass reuse one list. A scope without a GroupStatement child gives an empty list.
   */
  public static @NotNull List<PhpUseList> collectImports(@NotNull final PhpPsiElement scopeForUseOperator) {
    return CachedValuesManager.getCachedValue(scopeForUseOperator, () -> {
      List<PhpUseList> out = Collections.emptyList();
      GroupStatement groupStatement = PsiTreeUtil.getChildOfType(scopeForUseOperator, GroupStatement.class);
      if (groupStatement != null) {
        // Use lists directly inside the scope's group statement are taken first.
        List<PhpUseList> children = PhpPsiUtil.getChildren(groupStatement, PhpUseList.INSTANCEOF);
        if (!children.isEmpty()) {
          out = children;
        }
        // When the scope has more than one child, use lists that are direct children of the scope
        // replace those found in the group, but only if there are any.
        if (scopeForUseOperator.getChildren().length > 1) {
          List<PhpUseList> scopeChildren = PhpPsiUtil.getChildren(scopeForUseOperator, PhpUseList.INSTANCEOF);
          if (!scopeChildren.isEmpty()) {
            out = scopeChildren;
          }
        }
      }

      // MODIFICATION_COUNT ties the cache to every PSI change, not only to changes in this file.
      return CachedValueProvider.Result.create(out, PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  /**
   * Returns the namespaces directly inside the file's top group statement. It is not cached, and a
   * file without namespace blocks gives an empty list.
   */
  public static @NotNull List<PhpNamespace> collectNamespaces(@NotNull PsiFile phpFile) {
    final GroupStatement groupStatement = PsiTreeUtil.getChildOfType(phpFile, GroupStatement.class);
    if (groupStatement != null) {
      final List<PhpNamespace> children = PhpPsiUtil.getChildren(groupStatement, PhpNamespace.INSTANCEOF);
      if (!children.isEmpty()) {
        return children;
      }
    }
    return Collections.emptyList();
  }

  /**
   * Tells whether fqn lives directly in the scope's namespace. For a file scope that means fqn is
   * global: \Foo gives true and \App\Foo false. For a namespace scope the parent namespace is
   * compared case-insensitively, so \App\Foo matches namespace \app. Any other scope gives false.
   */
  public static boolean isSameNamespace(@NotNull PhpPsiElement scopeForUseOperator, @NotNull final String fqn) {
    PhpContractUtil.assertFqn(fqn);

    final String parentNamespace = PhpLangUtil.getParentQualifiedName(fqn);
    if (scopeForUseOperator instanceof PhpFile) {
      return StringUtil.isEmpty(parentNamespace);
    }
    else if (scopeForUseOperator instanceof PhpNamespace) {
      return PhpLangUtil.equalsClassNames(PhpLangUtil.toFQN(parentNamespace), ((PhpNamespace) scopeForUseOperator).getFQN());
    }
    return false;
  }

  public static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull PhpNamedElement element) {
    // Elements that are not class, namespace, function or constant declarations or references have
    // no import kind and never conflict.
    ImportElementType type = ImportElementType.fromElement(element);
    return type != null && hasNameConflicts(scope, element.getFQN(), type);
  }

  /**
   * Tells whether importing elementFqn into scope would clash with a name already defined or
   * imported there. Candidates from the file and from the project index are checked against the
   * scope's namespace.
   */
  public static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull String elementFqn,
                                         @NotNull ImportElementType elementType) {
    PsiFile file = scope.getContainingFile();
    if (file instanceof PhpFile) {
      String elementName = PhpLangUtil.toShortName(elementFqn);
      String elementNamespace = PhpLangUtil.getParentNamespaceFQN(elementFqn);
      // The namespace to compare against is built from the scope's FQN, which is empty for a file
      // scope, together with a backslash.
      String scopeNamespace = PhpLangUtil.concat(
        (scope instanceof PhpNamespace ? ((PhpNamespace)scope).getFQN() : ""),
        "\\"
      );

      if (hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, scopeNamespace)) {
        return true;
      }

      // A function or constant not already in the global namespace is also checked against global
      // definitions, because PHP falls back to the global namespace for unqualified function and
      // constant names.
      if (elementType == ImportElementType.FUNCTION || elementType == ImportElementType.CONSTANT) {
        if (!PhpLangUtil.isGlobalNamespaceFQN(elementNamespace)) {
          if (hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, "\\")) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Looks first at the file's own top-level definitions and then at project-wide index entries
   * that share the short name. The first clash found ends the search.
   */
  private static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull String elementFqn, @NotNull ImportElementType elementType,
                                          @NotNull PhpFile file, @NotNull String elementName, @NotNull String scopeNamespace) {
    for (PhpNamedElement def : file.getTopLevelDefs().values()) {
      if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, def)) {
        return true;
      }
    }

    // NAMESPACE has no index lookup, so namespaces are only checked against the file's own
    // definitions.
    switch (elementType) {
      case CLASS:
        // Classes, interfaces and traits share one set of names, so all three are queried for a
        // class import.
        for (PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getClassesByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
            return true;
          }
        }
        for (PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getInterfacesByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
            return true;
          }
        }
        for (PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getTraitsByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
            return true;
          }
        }
        break;
      case FUNCTION:
        for (Function function : PhpIndex.getInstance(scope.getProject()).getFunctionsByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, function)) {
            return true;
          }
        }
        break;
      case CONSTANT:
        for (Constant constant : PhpIndex.getInstance(scope.getProject()).getConstantsByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, constant)) {
            return true;
          }
        }
        break;
      default:
        // do nothing
    }
    return false;
  }

  /**
   * Compares one existing definition with the element being imported. Definitions outside
   * scopeNamespace never clash. A use statement clashes only when it belongs to this same scope
   * and brings in the same name under a different FQN. A declared class, namespace, function or
   * constant clashes on its name alone, and only with an element of its own kind.
   */
  private static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull String elementFqn, @NotNull ImportElementType elementType,
                                          @NotNull String elementName, @NotNull String scopeNamespace, @NotNull PhpNamedElement def) {
    if (PhpLangUtil.equalsNamespaceNames(scopeNamespace, def.getNamespaceName())) {
      String defName = def.getName();
      String defFqn = def.getFQN();

      if (def instanceof PhpUse) {
        // Uses from another file or namespace block do not affect this scope.
        if (findScopeForUseOperator(def) == scope) {
          if (PhpUseImpl.isOfConst((PhpUse)def)) {
            // Re-importing the very same constant is not a clash; equalConstantFqns compares the
            // two FQNs.
            if (elementType == ImportElementType.CONSTANT &&
                PhpLangUtil.equalsConstantNames(elementName, defName) &&
                !equalConstantFqns(elementFqn, defFqn)) {
              return true;
            }
          }
          else if (PhpUseImpl.isOfFunction((PhpUse)def)) {
            // Function names are compared case-insensitively, both the short names and the full
            // FQNs.
            if (elementType == ImportElementType.FUNCTION &&
                PhpLangUtil.equalsIgnoreCase(elementName, defName) &&
                !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
              return true;
            }
          }
          else if (PhpLangUtil.equalsIgnoreCase(elementName, defName) &&
                   !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
            return true;
          }
        }
      }
      else if (def instanceof PhpClass) {
        if (elementType == ImportElementType.CLASS &&
            PhpLangUtil.equalsClassNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof PhpNamespace) {
        if (elementType == ImportElementType.NAMESPACE &&
            PhpLangUtil.equalsNamespaceNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof Function) {
        if (elementType == ImportElementType.FUNCTION &&
            PhpLangUtil.equalsFunctionNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof Constant) {
        if (elementType == ImportElementType.CONSTANT &&
            PhpLangUtil.equalsConstantNames(elementName, defName)) {
          return true;
        }
      }
    }

    return false;
  }

  private static boolean equalConstantFqns(@NotNull String elementFqn, @NotNull String defFqn) {
    // Compares two constant FQNs piece by piece: short names under constant-name rules, and parent
    // namespaces under namespace-name rules.
    return PhpLangUtil.equalsConstantNames(PhpLangUtil.toShortName(elementFqn), PhpLangUtil.toShortName(defFqn)) &&
           PhpLangUtil.equalsNamespaceNames(PhpLangUtil.getParentNamespaceFQN(elementFqn), PhpLangUtil.getParentNamespaceFQN(defFqn));
  }


  @Contract("null -> false")
  public static boolean isAutoImportEnabled(@Nullable PhpPsiElement scopeForUseOperator) {
    // Reads the application-wide auto-import settings, where namespace scopes and file scopes are
    // switched separately. Any other element, or null, gives false.
    PhpAutoImportConfiguration.State configuration = PhpAutoImportConfiguration.getInstance().getState();
    return (scopeForUseOperator instanceof PhpNamespace && configuration.isAutoImportInNamespaceScope())
           || (scopeForUseOperator instanceof PhpFile && configuration.isAutoImportInFileScope());
  }

  @Contract("null,_ -> false")
  public static boolean isGlobalFunctionCallWithName(@Nullable FunctionReference functionCall, @NotNull String name) {
    // True when resolveGlobalFunctionCallWithName finds a function.
    return resolveGlobalFunctionCallWithName(functionCall, name) != null;
  }

  /**
   * Returns the called function only when three conditions hold: the call's name equals name
   * (case-sensitively), the call resolves to a Function, and that function sits in the global
   * namespace under the same name. Example: strlen() resolving to \strlen is returned, while a
   * call that resolves to \App\strlen gives null.
   */
  public static @Nullable Function resolveGlobalFunctionCallWithName(@Nullable FunctionReference functionCall, @NotNull String name) {
    if (functionCall == null) return null;

    if (!StringUtil.equals(functionCall.getName(), name)) return null;

    // resolve() can return null or a non-function element; tryCast turns either case into null,
    // which isGlobalFunctionWithName rejects.
    Function function = ObjectUtils.tryCast(functionCall.resolve(), Function.class);
    if (isGlobalFunctionWithName(name, function)) {
      return function;
    }
    return null;
  }

  public static boolean isGlobalFunctionWithName(@NotNull String name, Function function) {
    // A null function gives false, which lets callers pass the result of resolve() unchecked.
    return function != null
           && PhpLangUtil.isGlobalNamespaceFQN(function.getNamespaceName())
           && StringUtil.equals(function.getName(), name);
  }

  public static boolean isPassByRefStdLibCall(FunctionReference call, int index) {
    // Only a definite YES from the standard library table counts. UNSURE for unknown functions and
    // NO both give false, as do a null call and a negative index.
    return call != null &&
           index >= 0 &&
           mayBePassByRefInStdLibCall(call.getProject(), index, call) == ThreeState.YES;
  }

  public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator,
                                  @NotNull String fqn,
                                  @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    // The short name of fqn is the name that would become visible after the import.
    return canImport(scopeForUseOperator, fqn, PhpLangUtil.toShortName(fqn), keyword);
  }

  /**
   * Returns false when importing fqn under name with the given keyword would clash with something
   * inside the scope: a use of the same name for a different FQN with the same keyword, or a
   * class, function or constant declared there with that name, matched to the keyword. The whole
   * subtree of the scope is walked.
   */
  public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator,
                                  @NotNull String fqn,
                                  @NotNull String name,
                                  @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    PhpContractUtil.assertFqn(fqn);

    Ref<Boolean> isNameAvailable = new Ref<>(true);
    scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpUse(PhpUse use) {
        // fqn.equals is an exact string test, so an existing use of the same FQN is not a clash.
        if (PhpLangUtil.equalsClassNames(name, use.getName()) && !fqn.equals(use.getFQN())) {
          // The keyword (class, function or const) comes from the use itself or from its enclosing
          // group use list.
          if (StringUtil.equals(PhpGroupUseElement.getKeyword(use, PhpPsiUtil.getParentOfClass(use, PhpUseList.class)),
                                keyword.getValue())) {
            isNameAvailable.set(false);
          }
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (keyword == PhpGroupUseElement.PhpUseKeyword.CLASS && PhpLangUtil.equalsClassNames(name, clazz.getName())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitPhpFunction(@NotNull Function function) {
        if (keyword == PhpGroupUseElement.PhpUseKeyword.FUNCTION && PhpLangUtil.equalsClassNames(name, function.getName())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitPhpConstant(@NotNull Constant constant) {
        if (keyword == PhpGroupUseElement.PhpUseKeyword.CONSTANT && PhpLangUtil.equalsClassNames(name, constant.getName())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitElement(@NotNull PsiElement element) {
        // The walk continues into children only while no clash has been found, so it ends early
        // once the name is taken.
        if (isNameAvailable.get()) {
          super.visitElement(element);
        }
      }
    });
    return isNameAvailable.get();
  }

  /**
   * Returns the name under which fqn is already imported for this keyword: the alias if there is
   * one, otherwise the declaration's name. Example: `use function Lib\f as g` gives g for \Lib\f.
   * Returns null when no declaration with that keyword imports fqn.
   */
  public static @Nullable String findImportedName(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn,
                                                  @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    final PhpUse declaration = findDeclarations(scopeHolder, fqn).stream()
      .filter(use -> StringUtil.equals(
        PhpGroupUseElement.getKeyword(use, PhpPsiUtil.getParentOfClass(use, PhpUseList.class)),
        keyword.getValue()))
      .findFirst()
      .orElse(null);

    if (declaration == null) {
      return null;
    }
    else {
      String aliasName = declaration.getAliasName();
      return aliasName == null ? declaration.getName() : aliasName;
    }
  }

  /**
   * Collects every use declaration in the scope whose target resolves to fqn, compared
   * case-insensitively under class-name rules. Order follows the use lists; a declaration without
   * a target reference is skipped.
   */
  public static @NotNull Collection<PhpUse> findDeclarations(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {
    List<PhpUseList> lists = collectImports(scopeHolder);

    List<PhpUse> result = new SmartList<>();
    for (PhpUseList list : lists) {
      for (PhpUse declaration : list.getDeclarations()) {
        PhpReference reference = declaration.getTargetReference();
        if (reference != null && PhpLangUtil.equalsClassNames(reference.getFQN(), fqn)) {
          result.add(declaration);
        }
      }
    }
    return result;
  }

  public static boolean isFullyQualified(@NotNull PhpReferenceBase reference) {
    // A purely textual test: \Foo\Bar gives true and Foo\Bar false, whatever the reference
    // resolves to.
    return reference.getText().startsWith("\\");
  }

  public static boolean isFullyQualified(@NotNull PhpReference reference) {
    return isFullyQualified((PhpReferenceBase)reference);
  }

  public static boolean isNotInImport(@NotNull PsiElement reference) {
    // getStubOrPsiParent gives the parent from the stub tree when the element is stub-based, so
    // the check works without loading the AST. A reference directly under a use counts as "not in
    // import" only when that use is a trait use inside a class.
    PsiElement parent = PsiTreeUtil.getStubOrPsiParent(reference);
    if (parent instanceof PhpUse) {
      return ((PhpUse) parent).isTraitImport();
    }
    return true;
  }

  public static boolean isImportSupported(@NotNull PhpReferenceBase reference) {
    // Delegates to isNotInImport.
    return isNotInImport(reference);
  }

  /**
   * Classifies how anchor is accessed from its syntactic position. The list and multi-assignment
   * forms are checked first across any depth; after that, only the direct parent matters. Anything
   * not matched below, including a foreach key or value with no preceding sibling, falls through
   * to READ_ACCESS.
   */
  public static @NotNull Access getAccess(@NotNull PhpPsiElement anchor) {
    MultiassignmentExpression multiAssignmentExpression = PhpPsiUtil.getParentOfClass(anchor, MultiassignmentExpression.class);
    if (multiAssignmentExpression != null) {
      // In [$a, $b] = $pair the unpacked variables are written and the value is read. An anchor
      // that is neither falls through to the parent checks below.
      if (MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(multiAssignmentExpression).contains(anchor)) {
        return Access.WRITE_ACCESS;
      }
      if (multiAssignmentExpression.getValue() == anchor) {
        return Access.READ_ACCESS;
      }
    }

    final PsiElement variableParent = anchor.getParent();
    if (variableParent instanceof SelfAssignmentExpression) {
      // In $a .= 'x' the variable is both read and written, while the right-hand side is only
      // read.
      if (anchor == ((SelfAssignmentExpression)variableParent).getVariable()) {
        return Access.READ_WRITE_ACCESS;
      }
      else {
        return Access.READ_ACCESS;
      }
    }
    else if (variableParent instanceof AssignmentExpression) {
      // In $a = &$b, $a gets WRITE_REF_ACCESS and $b gets READ_REF_ACCESS; without the & they are
      // a plain write and a plain read.
      final boolean assignByReference = PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)variableParent);
      if (((AssignmentExpression)variableParent).getVariable() == anchor) {
        return assignByReference ? Access.WRITE_REF_ACCESS : Access.WRITE_ACCESS;
      }
      else {
        return assignByReference ? Access.READ_REF_ACCESS : Access.READ_ACCESS;
      }
    }
    else if (variableParent instanceof ForeachStatement) {
      ForeachStatement foreach = (ForeachStatement)variableParent;
      if (foreach.getKey() == anchor || foreach.getValue() == anchor) {
        PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
        if (prevSibling != null) {
          // An & before the key or value marks it as bound by reference, as in foreach ($list as
          // &$item).
          if (PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType()) {
            return Access.WRITE_REF_ACCESS;
          }
          else {
            return Access.WRITE_ACCESS;
          }
        }
      }
    }
    else if (variableParent instanceof UnaryExpression) {
      // Other unary operators, such as -$a or !$a, fall through to a plain read.
      if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION)) {
        return Access.READ_WRITE_ACCESS;
      }
    }
    else if (variableParent instanceof ParameterList &&
             (anchor instanceof Variable || anchor instanceof ArrayAccessExpression)) {
      // For a call argument, the access depends on the callee's parameter, so the decision goes to
      // PhpControlFlowBuilder.getArgumentAccess with the argument's position. tryCast passes null
      // when the list belongs to something other than a FunctionReference. Only variables and
      // array elements get this treatment; other arguments are reads.
      return PhpControlFlowBuilder.getArgumentAccess(ObjectUtils.tryCast(
        variableParent.getParent(),
        FunctionReference.class),
        getParameterIndex(anchor),
        anchor);
    }
    else if (variableParent instanceof PhpUnset) {
      // unset($a) removes the variable, while unset($a['k']) is recorded as a read of $a's element
      // expression.
      return anchor instanceof Variable ? Access.UNSET_ACCESS : Access.READ_ACCESS;
    }
    else if (variableParent instanceof PhpEmpty || variableParent instanceof PhpIsset) {
      // isset and empty read without triggering undefined-variable notices, hence the lighter
      // access kind.
      return Access.LIGHT_READ_ACCESS;
    }
    else if (variableParent instanceof Global) {
      // global $x binds the local name to the global by reference.
      return Access.WRITE_REF_ACCESS;
    }
    else if (variableParent instanceof Catch) {
      // catch (E $e) assigns the caught exception to $e.
      return Access.WRITE_ACCESS;
    }
    else if (variableParent instanceof PhpUseList) {
      // In a closure's use list, use (&$x) captures by reference and use ($x) by value.
      if (PhpWorkaroundUtil.isReadReference(anchor)) {
        return Access.READ_REF_ACCESS;
      }
      else {
        return Access.READ_ACCESS;
      }
    }
    else if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.STATIC_STATEMENT)) {
      // static $x declares and initialises the variable, which counts as a write.
      return Access.WRITE_ACCESS;
    }

    return Access.READ_ACCESS;
  }

  /**
   * True for $var->field when the variable name matches under variable-name rules and the field
   * name under field-name rules. Any other anchor, including null, gives false.
   */
  public static boolean isSameElementFieldReference(@Nullable PsiElement anchor,
                                                    @NotNull CharSequence variableName, @NotNull CharSequence fieldName) {
    if (anchor instanceof FieldReference) {
      final PhpExpression classReference = ((FieldReference)anchor).getClassReference();
      if (classReference instanceof Variable &&
          PhpLangUtil.equalsVariableNames(variableName, ((Variable)classReference).getNameCS()) &&
          PhpLangUtil.equalsFieldNames(fieldName, ((FieldReference)anchor).getNameCS())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the references in the import's scope that go through the name this use introduces. An
   * aliased use is searched directly under its alias. An unaliased use is searched once per
   * resolved target, so a name that resolves to both a class and a function gathers references for
   * each. Trait uses and uses with no file or namespace scope give an empty list.
   */
  public static Collection<PsiReference> collectReferencesToAlias(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) {
      return Collections.emptyList();
    }

    PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);
    if (scopeForUseOperator == null) {
      return Collections.emptyList();
    }
    if (phpUse.getAliasName() != null) {
      // Constant names are case-sensitive in PHP, so a const use is matched with case; all other
      // uses are matched without.
      return searchReferencesToAlias(scopeForUseOperator, phpUse, phpUse.getName(), false, !PhpUseImpl.isOfConst(phpUse));
    }
    else {
      List<PsiReference> references = new ArrayList<>();
      for (PhpNamedElement namedElement : resolveTargetReferenceAvoidingDuplicates(phpUse)) {
        references.addAll(
          searchReferencesToAlias(scopeForUseOperator, namedElement, phpUse.getName(), false, !(namedElement instanceof Constant)));
      }
      return references;
    }
  }

  /**
   * An unaliased use is unnecessary when it imports from the namespace it sits in. Example: inside
   * namespace App, `use App\Foo;` adds nothing. Trait uses and aliased uses always count as
   * needed.
   */
  public static boolean isUnnecessary(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) {
      return false;
    }
    if (phpUse.getAliasName() != null) {
      return false;
    }
    return PhpLangUtil.equalsClassNames(phpUse.getNamespaceName(), PhpLangUtil.getParentNamespaceFQN(phpUse.getFQN()));
  }

  /**
   * Resolves the use's target globally and keeps one element per runtime class. Elements of
   * different kinds both survive, while a second class with the same FQN is dropped in favour of
   * the first. The returned values come from a HashMap, so their order is not defined.
   */
  public static @NotNull Collection<? extends PhpNamedElement> resolveTargetReferenceAvoidingDuplicates(@NotNull PhpUse phpUse) {
    final PhpReference targetReference = phpUse.getTargetReference();
    if (targetReference != null) {
      return targetReference.resolveGlobal(false).stream().collect(Collectors.toMap(Object::getClass, e -> e, (e1, e2) -> e1))
        .values();
    }
    return Collections.emptyList();
  }

  /**
   * Runs a reference search limited to the scope's own PSI and keeps only the references whose
   * text starts with aliasedName. With findFirstOnly the processor stops as soon as one reference
   * is kept; both calls in this class pass false.
   */
  private static @NotNull Collection<PsiReference> searchReferencesToAlias(@NotNull PhpPsiElement scopeForUseOperator,
                                                                           @NotNull PhpNamedElement aliasedNamedElement,
                                                                           @NotNull String aliasedName,
                                                                           boolean findFirstOnly,
                                                                           boolean ignoreCase) {
    LocalSearchScope searchScope = new LocalSearchScope(scopeForUseOperator);
    CommonProcessors.CollectProcessor<PsiReference> collector = new CommonProcessors.CollectProcessor<>() {
      @Override
      public boolean process(PsiReference reference) {
        // super.process adds the reference when accept approves it. Returning false then ends the
        // search after the first hit in first-only mode.
        return super.process(reference) && (!findFirstOnly || getResults().isEmpty());
      }

      @Override
      protected boolean accept(PsiReference reference) {
        return isReferenceToAlias(reference, aliasedName, ignoreCase);
      }
    };
    // The dedicated parameter type carries aliasedNamedElement and the local scope into
    // ReferencesSearch.
    ReferencesSearch.search(new PhpAliasSearchParameters(aliasedNamedElement, searchScope)).forEach(collector);
    return collector.getResults();
  }

  /**
   * True when the reference's text starts with aliasedName, ignoring a leading @. It is a prefix
   * test, so Foo\Bar counts as going through alias Foo. References inside use statements are
   * excluded by canBeReferenceToUse.
   */
  public static boolean isReferenceToAlias(@NotNull PsiReference reference, @NotNull String aliasedName, boolean ignoreCase) {
    final PsiElement psiElement = reference.getElement();
    if (!canBeReferenceToUse(psiElement)) return false;

    String referenceText = StringUtil.trimStart(psiElement.getText(), "@");
    return ignoreCase ? StringUtil.startsWithIgnoreCase(referenceText, aliasedName) : StringUtil.startsWith(
      referenceText,
      aliasedName);
  }

  public static boolean canBeReferenceToUse(PsiElement psiElement) {
    // An element qualifies when it is not inside a use statement (the upward search stops at a
    // group statement), or when it is inside a class, where a use is a trait use (that search
    // stops at a namespace).
    return PhpPsiUtil.getParentByCondition(psiElement, PhpUse.INSTANCEOF, GroupStatement.INSTANCEOF) == null ||
           PhpPsiUtil.getParentByCondition(psiElement, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF) != null;
  }

  public static @Nullable String getImmediateFQN(@NotNull PhpReferenceBase phpReference) {
    // Joins the immediate namespace part written on the reference with its name; nullize turns an
    // empty result into null.
    return StringUtil.nullize(phpReference.getImmediateNamespaceName() + phpReference.getName());
  }

  public static @Nullable String getImmediateFQN(@NotNull PhpReference phpReference) {
    // Delegates to the PhpReferenceBase overload.
    return getImmediateFQN((PhpReferenceBase)phpReference);
  }

  public static @NotNull Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder) {
    // Includes every keyword: class, function and const imports.
    return getAliasesInScope(scopeHolder, PhpGroupUseElement.PhpUseKeyword.values());
  }

  /**
   * Maps each visible short name to its FQN, without regard to letter case: imports whose keyword
   * is among the given keywords, plus classes declared in the scope. Classes are added after
   * imports, so a declared class replaces an import of the same name.
   */
  public static @NotNull Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder,
                                                               PhpGroupUseElement.PhpUseKeyword... keywords) {
    Map<String, String> aliases = CollectionFactory.createCaseInsensitiveStringMap();

    for (PhpUseList phpUseList : collectImports(scopeHolder)) {
      for (PhpUse phpUse : phpUseList.getDeclarations()) {
        String keyword = PhpGroupUseElement.getKeyword(phpUse, phpUseList);
        if (Arrays.stream(keywords).anyMatch(s -> StringUtil.equals(s.getValue(), keyword))) {
          String original = phpUse.getFQN();
          String name = phpUse.getName();
          aliases.put(name, original);
        }
      }
    }

    // The visitor descends only into group statements, so classes declared inside function or
    // method bodies are not collected.
    scopeHolder.acceptChildren(new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        aliases.put(clazz.getName(), clazz.getFQN());
      }

      @Override
      public void visitPhpGroupStatement(GroupStatement groupStatement) {
        groupStatement.acceptChildren(this);
      }
    });

    return aliases;
  }

  public static boolean isStrictTypes(@NotNull final PhpFile file) {
    // Cached per file and recomputed when the file changes.
    return CachedValuesManager.getCachedValue(file, () -> CachedValueProvider.Result.create(isStrictTypesInner(file), file));
  }

  /**
   * Looks for declare(strict_types=1) following the opening tag at the start of the file. The
   * file's first child must exist, because its first child is read without a check.
   */
  private static boolean isStrictTypesInner(@NotNull final PhpFile file) {
    PsiElement phpOpeningTag = file.getFirstChild().getFirstChild();
    if (phpOpeningTag == null) return false;

    PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));

    if (declare instanceof Declare) {
      PhpExpression expression = getStrictTypeDirectiveValue((Declare)declare);
      // A textual comparison: strict_types=1 gives true, while 0 or any other text gives false.
      return (expression != null) ? "1".equals(expression.getText()) : false;
    }

    return false;
  }


  /**
   * Returns the value expression of the strict_types directive, or null when the declare has no
   * such directive.
   */
  public static @Nullable PhpExpression getStrictTypeDirectiveValue(final Declare declare) {
    final PsiElement directive = DeclareImpl.getStrictTypesDirective(declare);
    return (directive != null) ? PhpPsiUtil.getChildByCondition(directive, PhpExpression.INSTANCEOF) : null;
  }

  public static boolean isUnpackedArgument(@NotNull PsiElement parameter) {
    // True when the argument is preceded by the ... spread operator, as in f(...$args).
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameter, true), PhpTokenTypes.opVARIADIC);
  }

  /**
   * Method calls never count. With allowGlobalScope, functions that read global state (date,
   * getenv and the like) are also accepted. A call matches when any of its lower-cased candidate
   * names is in the chosen set.
   */
  public static boolean isStdPureFunction(@NotNull FunctionReference reference, boolean allowGlobalScope) {
    if (reference instanceof MethodReference) return false;

    Set<String> functions = allowGlobalScope ? STD_ALL_PURE_FUNCTIONS : STD_PURE_FUNCTIONS;
    Collection<String> fqnsToCheck = getFqnsToCheck(reference);
    return ContainerUtil.intersects(fqnsToCheck, functions);
  }

  /**
   * Returns the lower-cased names a call may resolve to. A call that may fall back to the global
   * namespace yields two: the global form of its name, for example \strlen, and the reference's
   * own FQN. Otherwise only the FQN is given. A call with no name or no FQN gives an empty list,
   * which matches no set.
   */
  public static @NotNull Collection<String> getFqnsToCheck(@NotNull final FunctionReference reference) {
    final String name = reference.getName();
    final String fqn = reference.getFQN();
    if (name == null || fqn == null) return Collections.emptyList();
    if (PhpReferenceImpl.allowGlobal(reference)) {
      return Arrays.asList(StringUtil.toLowerCase(PhpLangUtil.toFQN(name)), StringUtil.toLowerCase(fqn));
    }
    else {
      return Collections.singleton(StringUtil.toLowerCase(fqn));
    }
  }

  /**
   * True when the instantiated class is one of the listed standard classes, compared after
   * lower-casing the FQN: new Exception() and new \Exception() both match. A null expression, a
   * missing class reference or a missing FQN gives false.
   */
  public static boolean isStdPureConstructor(final @Nullable NewExpression expression) {
    ClassReference reference = (expression != null) ? expression.getClassReference() : null;
    if (reference == null) {
      return false;
    }

    String fqn = reference.getFQN();
    return fqn != null && STD_PURE_CONSTRUCTORS.contains(StringUtil.toLowerCase(fqn));
  }

  public static boolean isPassByRefParameter(@NotNull PsiElement parameter, boolean global) {
    // Only a definite YES counts; UNSURE becomes false.
    return mayBePassByRef(parameter, global) == ThreeState.YES;
  }

  /**
   * Tells whether an argument may be passed by reference, trying sources from cheapest to most
   * expensive. First come locally resolved closures and $this methods, then the standard library
   * table, then the known pure functions. With global set and a valid index, index-backed
   * resolution of functions, methods, constructors and anonymous-class constructors follows. An
   * element outside a parameter list gives NO. When no rule decides, the answer is NO if global
   * resolution was allowed and UNSURE otherwise.
   */
  public static ThreeState mayBePassByRef(final @NotNull PsiElement parameter, boolean global) {
    PsiElement parameterList = parameter.getParent();
    if (!(parameterList instanceof ParameterList)) {
      return ThreeState.NO;
    }
    PsiElement parent = parameterList.getParent();

    if (parent instanceof FunctionReference) {
      FunctionReference functionReference = (FunctionReference)parent;
      int p = getParameterIndex(parameter);
      Stream<Function> localResolvedFunctions = localResolveFunctions(functionReference);
      // A local closure or $this method whose mapped parameter is by reference settles the
      // question at once.
      if (localResolvedFunctions.anyMatch(e -> isPassByRef(e, parameter))) {
        return ThreeState.YES;
      }

      // A call through a variable that no local closure explains is given up as NO.
      if (StringUtil.isEmpty(functionReference.getName())) {
        // a call through a variable is only checked against the locally resolved closures
        return ThreeState.NO;
      }

      String name = getFunctionName(functionReference);

      if (StringUtil.isEmpty(name)) {
        return ThreeState.NO;
      }

      // The table gives YES or NO for listed names at the project's language level; UNSURE means
      // the name is not listed or is a method.
      ThreeState mayBePassByRefInStdLibCall = mayBePassByRefInStdLibCall(functionReference.getProject(), p, functionReference);
      if (mayBePassByRefInStdLibCall != ThreeState.UNSURE) {
        return mayBePassByRefInStdLibCall;
      }

      // known pure standard library functions take no references
      if (!(functionReference instanceof MethodReference)
          && ContainerUtil.intersects(getFqnsToCheck(functionReference), STD_ALL_PURE_FUNCTIONS)) {
        return ThreeState.NO;
      }

      // Global resolution runs only with a valid argument position, and only when the indexes show
      // that some function or method of this name may have by-reference parameters. This avoids a
      // multiResolve for most calls.
      if (p >= 0 && global) {
        if (mayHaveRefParams(functionReference, name)) {
          ResolveResult[] results = functionReference.multiResolve(false);
          for (ResolveResult result : results) {
            PsiElement function = result.getElement();
            if (function instanceof Function && isPassByRef((Function)function, parameter)) {
              return ThreeState.YES;
            }
          }
        }
      }
    }
    else if (parent instanceof NewExpression) {
      // For new Foo($x), the resolved element may be the constructor itself or a class, whose
      // constructor is then used. A class without a constructor is skipped.
      int p = getParameterIndex(parameter);
      if (p >= 0 && global) {
        ClassReference reference = ((NewExpression)parent).getClassReference();
        if (reference != null) {
          ResolveResult[] results = reference.multiResolve(false);
          for (ResolveResult result : results) {
            PsiElement resolved = result.getElement();
            final Method method = resolved instanceof Method ?
                                  (Method)resolved :
                                  resolved instanceof PhpClass ? ((PhpClass)resolved).getConstructor() : null;
            if (method != null && isPassByRef(method, parameter)) {
              return ThreeState.YES;
            }
          }
        }
      }
    }
    else if (parent instanceof PhpClass) {
      // Arguments of new class(...) { } sit under the anonymous class itself, so its own
      // constructor is checked.
      PhpClass anonymousClass = (PhpClass)parent;
      if (anonymousClass.isAnonymous() && global) {
        Method constructor = anonymousClass.getConstructor();
        if (constructor != null && isPassByRef(constructor, parameter)) {
          return ThreeState.YES;
        }
      }
    }

    return global ? ThreeState.NO : ThreeState.UNSURE;
  }

  private static @Nullable String getFunctionName(FunctionReference functionReference) {
    // The short name of the call's FQN, or null when the FQN is missing.
    String fqn = functionReference.getFQN();
    return fqn != null ? PhpLangUtil.toShortName(fqn) : null;
  }

  /**
   * Looks the call up in STD_LIB_FUN_WITH_REF_ARGS, the table sorted by name. It returns UNSURE
   * for methods, nameless calls and names not in the table. For a listed name, the entry used is
   * the one for the highest language level not above the project's. Within that entry, an index is
   * by reference when it is listed, or when -1 is present and the index is at or past the largest
   * listed position.
   */
  private static @NotNull ThreeState mayBePassByRefInStdLibCall(@NotNull Project project,
                                                                int index, FunctionReference functionReference) {
    String name = getFunctionName(functionReference);
    if (functionReference instanceof MethodReference || StringUtil.isEmpty(name)) {
      return ThreeState.UNSURE;
    }
    //noinspection SpellCheckingInspection
    for (Object[] sig : STD_LIB_FUN_WITH_REF_ARGS) {
      // compareTo is case-sensitive and relies on the table order: once a row sorts after the
      // name, no later row can match.
      int c = ((String)sig[0]).compareTo(name);
      if (c > 0) {
        break;
      }
      if (c == 0) {
        PhpLanguageLevel current = PhpLanguageLevel.current(project);
        PhpLanguageLevel[] values = PhpLanguageLevel.values();
        //noinspection unchecked
        Map<PhpLanguageLevel, IntSet> map = (Map<PhpLanguageLevel, IntSet>)sig[1];
        // Walks the levels from the last enum constant down. The first level that is not after the
        // current one and has an entry wins, so newer entries override older ones only for
        // projects at that level or above.
        for (int i = values.length - 1; i >= 0; i--) {
          if (values[i].compareTo(current) <= 0) {
            IntSet set = map.get(values[i]);
            if (set != null) {
              // Example: array_multisort at PHP 8 uses {-1, 0, 1}. Index 0 or 1 is listed, and
              // index 2 gives YES through the -1 rule since the maximum 1 <= 2. Below PHP 8, {-1,
              // 0, 3} makes index 1 NO and index 3 or more YES. An empty set, as for getopt before
              // 7.1, gives a definite NO.
              return ThreeState.fromBoolean(
                (index >= 0 && set.contains(index)) ||
                (set.contains(-1) && set.intStream().max().orElse(Integer.MAX_VALUE) <= index));
            }
          }
        }
      }
    }
    return ThreeState.UNSURE;
  }

  /**
   * Resolves a call without the indexes. A nameless call made through a variable gives the
   * closures assigned to that variable, and a $this->method() call gives the methods found from
   * the current class. Anything else gives an empty stream. The result keeps only Function
   * elements.
   */
  public static Stream<Function> localResolveFunctions(@NotNull FunctionReference functionReference) {
    if (StringUtil.isEmpty(functionReference.getName())) {
      PhpPsiElement nameIdentifier = functionReference.getFirstPsiChild();
      if (nameIdentifier instanceof Variable) {
        Set<PhpNamedElement> localClosures = new HashSet<>();
        FunctionReferenceImpl.addAssignedClosures((Variable)nameIdentifier, localClosures);
        // Non-function named elements collected from the assignments are filtered out by select.
        return StreamEx.of(localClosures).select(Function.class);
      }
    }
    else if (functionReference instanceof MethodReferenceImpl) {
      if (PhpLangUtil.isThisReference(((MethodReference)functionReference).getClassReference())) {
        Set<? extends PhpNamedElement> localMethods = MemberReferenceImpl.resolveThisReference((MethodReferenceImpl)functionReference);
        if (localMethods != null) {
          return StreamEx.of(localMethods).select(Function.class);
        }
      }
    }

    return Stream.empty();
  }

  /**
   * Asks the function-name or method-name index whether any indexed entry for name carries a true
   * value. processValues stops and returns false at the first true value, so the negation means
   * "found". For a method call on a class that uses traits the answer is always true, without
   * consulting the index.
   */
  private static boolean mayHaveRefParams(@NotNull FunctionReference functionReference, String name) {
    GlobalSearchScope scope = PhpIndex.getInstance(functionReference.getProject()).getSearchScope();
    if (functionReference instanceof MethodReference) {
      // trait using can significantly change class structure, therefore affect the task
      if (classHasTraitUseRules(((MethodReference)functionReference))) {
        return true;
      }
      // The search is limited to PhpIndex's scope for the project.
      return !FileBasedIndex.getInstance()
        .processValues(PhpMethodNameIndex.KEY, name, null, (file, value) -> !value, scope);
    }
    else {
      return !FileBasedIndex.getInstance()
        .processValues(PhpFunctionNameIndex.KEY, name, null, (file, value) -> !value, scope);
    }
  }

  /**
   * True when any class for any FQN in the receiver's global type uses traits. A missing receiver
   * gives false.
   */
  private static boolean classHasTraitUseRules(MethodReference reference) {
    PhpExpression classReference = reference.getClassReference();
    if (classReference == null) return false;

    PhpIndex index = PhpIndex.getInstance(reference.getProject());
    return classReference.getGlobalType().getTypes().stream()
      .anyMatch(fqn -> index.getClassesByFQN(fqn).stream().anyMatch(PhpClass::hasTraitUses));
  }


  /**
   * Maps the argument to the callee's parameter by position through
   * PhpParamsInspection.getMappedParam, and reports whether that parameter is declared by
   * reference. An argument outside a parameter list gives false.
   */
  public static boolean isPassByRef(@NotNull Function function, PsiElement argument) {
    ParameterList parameterList = ObjectUtils.tryCast(argument.getParent(), ParameterList.class);
    if (parameterList == null) return false;
    Parameter parameter = PhpParamsInspection.getMappedParam(
      Arrays.asList(parameterList.getParameters()),
      Arrays.asList(function.getParameters()),
      getParameterIndex(argument)
    );
    return parameter != null && parameter.isPassByRef();
  }

  /**
   * The zero-based position of the argument among its call's arguments. The result is -1 when the
   * parent is not a parameter list, or when the element is not among its listed parameters.
   */
  public static int getParameterIndex(@NotNull PsiElement parameter) {
    PsiElement parent = parameter.getParent();
    if (!(parent instanceof ParameterList)) {
      return -1;
    }
    return ArrayUtil.indexOf(((ParameterList)parent).getParameters(), parameter);
  }

  public static @NotNull PhpType getLocalType(@NotNull PhpReference phpReference) {
    // Resolves locally, without the indexes, before building the type.
    return getLocalType(phpReference, phpReference.resolveLocal());
  }

  /**
   * Builds a type from locally resolved targets. With no targets it falls back to the reference's
   * signature parts, which describe the type lazily rather than concretely.
   */
  public static @NotNull PhpType getLocalType(final @NotNull PhpReference phpReference, Collection<? extends PhpNamedElement> targets) {
    final PhpType type = new PhpType();
    if (targets.isEmpty()) {
      for (String sig : phpReference.getSignatureParts()) {
        type.add(sig);
      }
    }
    else {
      for (PhpNamedElement target : targets) {
        type.add(target);
      }
    }
    return type;
  }

  /**
   * The kinds of element an import can bring into scope; hasNameConflicts uses them to choose
   * which definitions may clash.
   */
  public enum ImportElementType {
    CLASS, NAMESPACE, FUNCTION, CONSTANT;

    /**
     * Accepts both declarations and references of each kind. Any other element, such as a
     * variable, gives null.
     */
    public static @Nullable ImportElementType fromElement(@NotNull PsiElement element) {
      if (element instanceof PhpClass || element instanceof ClassReference) {
        return CLASS;
      }
      else if (element instanceof PhpNamespace || element instanceof PhpNamespaceReference) {
        return NAMESPACE;
      }
      else if (element instanceof Function || element instanceof FunctionReference) {
        return FUNCTION;
      }
      else if (element instanceof Constant || element instanceof ConstantReference) {
        return CONSTANT;
      }
      return null;
    }
  }

  /**
   * A dedicated parameter type for the alias searches started by searchReferencesToAlias.
   */
  public static class PhpAliasSearchParameters extends ReferencesSearch.SearchParameters {
    public PhpAliasSearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope) {
      // The third argument is ignoreAccessScope, so the search covers the whole given local scope
      // whatever the element's own access scope.
      super(elementToSearch, scope, true);
    }
  }
}
