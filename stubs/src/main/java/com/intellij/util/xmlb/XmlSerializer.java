// Stand-in for the platform's XmlSerializer: writes a settings bean's properties to JDOM elements and reads them back.
// Properties are public fields and getter/setter pairs, and annotated fields; @Transient ones are skipped. A plain value
// is written as <option name="p" value="v"/>, or as an attribute (@Attribute) or a tag's text (@Tag); beans, collections
// (@XCollection) and maps (@MapAnnotation) are written as nested elements.
package com.intellij.util.xmlb;

import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XCollection;
import org.jdom.Element;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XmlSerializer {
  private static final String OPTION = "option";

  private XmlSerializer() {
  }

  public static Element serialize(Object bean) {
    return serialize(bean, null);
  }

  public static Element serialize(Object bean, SerializationFilter filter) {
    Element element = new Element(tagName(bean.getClass()));
    serializeInto(bean, element, filter);
    return element;
  }

  public static void serializeInto(Object bean, Element element) {
    serializeInto(bean, element, null);
  }

  public static void serializeObjectInto(Object bean, Element element) {
    serializeInto(bean, element, null);
  }

  public static void serializeInto(Object bean, Element element, SerializationFilter filter) {
    for (Accessor accessor : accessors(bean.getClass())) {
      if (filter != null && !filter.accepts(accessor, bean)) continue;
      Object value = accessor.read(bean);
      if (value == null) continue;
      writeProperty(accessor, value, element, filter);
    }
  }

  public static <T> T deserialize(Element element, Class<T> beanClass) {
    T bean = newInstance(beanClass);
    deserializeInto(bean, element);
    return bean;
  }

  public static void deserializeInto(Object bean, Element element) {
    for (PropertyAccessor accessor : accessors(bean.getClass())) {
      readProperty(accessor, bean, element);
    }
  }

  // writing

  private static void writeProperty(Accessor accessor, Object value, Element parent, SerializationFilter filter) {
    com.intellij.util.xmlb.annotations.Attribute attribute = accessor.getAnnotation(com.intellij.util.xmlb.annotations.Attribute.class);
    if (attribute != null) {
      // This stub never uses the annotation's converter and always writes the value's own text
      // form, unlike the platform's serializer, which turns the value into the attribute text
      // through that converter.
      if (isPlain(value.getClass())) parent.setAttribute(nameOr(attribute.value(), accessor.getName()), toText(value));
      return;
    }
    Tag tag = accessor.getAnnotation(Tag.class);
    XCollection collection = accessor.getAnnotation(XCollection.class);
    MapAnnotation map = accessor.getAnnotation(MapAnnotation.class);
    Property property = accessor.getAnnotation(Property.class);
    if (property != null && !property.surroundWithTag() && !isPlain(value.getClass())) {
      writeValueContent(value, parent, collection, map, filter);
      return;
    }
    if (tag != null || (collection != null && !collection.propertyElementName().isEmpty())) {
      String name = tag != null ? nameOr(tag.value(), accessor.getName()) : collection.propertyElementName();
      Element child = new Element(name);
      if (isPlain(value.getClass())) child.setText(toText(value));
      else writeValueContent(value, child, collection, map, filter);
      parent.addContent(child);
      return;
    }
    Element option = new Element(OPTION).setAttribute("name", accessor.getName());
    if (isPlain(value.getClass())) option.setAttribute("value", toText(value));
    else writeValueContent(value, option, collection, map, filter);
    parent.addContent(option);
  }

  private static void writeValueContent(Object value, Element target, XCollection collection, MapAnnotation map, SerializationFilter filter) {
    if (value instanceof Collection) {
      // The annotation's style is never consulted anywhere in this stub, while the platform's
      // serializer lays out the property's element and its items differently for style v2.
      String itemTag = collection != null && !collection.elementName().isEmpty() ? collection.elementName() : OPTION;
      String valueAttribute = collection != null ? collection.valueAttributeName() : "value";
      Element holder = target;
      if (collection == null) {
        holder = new Element(value instanceof Set ? "set" : "list");
        target.addContent(holder);
      }
      for (Object item : (Collection<?>)value) {
        if (item == null) continue;
        if (isPlain(item.getClass())) holder.addContent(new Element(itemTag).setAttribute(valueAttribute, toText(item)));
        else holder.addContent(serialize(item, filter));
      }
    }
    else if (value instanceof Map) {
      String entryTag = map != null ? map.entryTagName() : "entry";
      String keyAttribute = map != null ? map.keyAttributeName() : "key";
      String valueAttribute = map != null ? map.valueAttributeName() : "value";
      Element holder = target;
      // The surroundKeyWithTag and surroundValueWithTag flags are never read here, unlike the
      // platform's map binding, which uses them to choose how keys and values are written.
      if (map == null || map.surroundWithTag()) {
        holder = new Element("map");
        target.addContent(holder);
      }
      for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
        if (entry.getKey() == null || entry.getValue() == null) continue;
        Element e = new Element(entryTag).setAttribute(keyAttribute, toText(entry.getKey()));
        if (isPlain(entry.getValue().getClass())) e.setAttribute(valueAttribute, toText(entry.getValue()));
        else e.addContent(serialize(entry.getValue(), filter));
        holder.addContent(e);
      }
    }
    else {
      Element bean = serialize(value, filter);
      target.addContent(bean);
    }
  }

  // reading

  private static void readProperty(PropertyAccessor accessor, Object bean, Element element) {
    com.intellij.util.xmlb.annotations.Attribute attribute = accessor.getAnnotation(com.intellij.util.xmlb.annotations.Attribute.class);
    if (attribute != null) {
      String text = element.getAttributeValue(nameOr(attribute.value(), accessor.getName()));
      // Reading likewise ignores the annotation's converter, which the platform's serializer
      // applies when it parses the attribute text.
      if (text != null && isPlain(accessor.getValueClass())) accessor.set(bean, fromText(text, accessor.getValueClass()));
      return;
    }
    Tag tag = accessor.getAnnotation(Tag.class);
    XCollection collection = accessor.getAnnotation(XCollection.class);
    MapAnnotation map = accessor.getAnnotation(MapAnnotation.class);
    Property property = accessor.getAnnotation(Property.class);
    Class<?> type = accessor.getValueClass();
    if (property != null && !property.surroundWithTag() && !isPlain(type)) {
      readValueContent(accessor, bean, element, collection, map);
      return;
    }
    if (tag != null || (collection != null && !collection.propertyElementName().isEmpty())) {
      String name = tag != null ? nameOr(tag.value(), accessor.getName()) : collection.propertyElementName();
      Element child = element.getChild(name);
      if (child == null) return;
      if (isPlain(type)) accessor.set(bean, fromText(child.getText(), type));
      else readValueContent(accessor, bean, child, collection, map);
      return;
    }
    for (Element option : element.getChildren(OPTION)) {
      if (!accessor.getName().equals(option.getAttributeValue("name"))) continue;
      if (isPlain(type)) {
        String text = option.getAttributeValue("value");
        if (text != null) accessor.set(bean, fromText(text, type));
      }
      else {
        readValueContent(accessor, bean, option, collection, map);
      }
      return;
    }
  }

  private static void readValueContent(PropertyAccessor accessor, Object bean, Element source, XCollection collection, MapAnnotation map) {
    Class<?> type = accessor.getValueClass();
    if (Collection.class.isAssignableFrom(type)) {
      Element holder = source;
      if (collection == null) {
        holder = source.getChild("list");
        if (holder == null) holder = source.getChild("set");
        if (holder == null) return;
      }
      Class<?> itemClass = typeArgument(accessor.getGenericType(), 0);
      String valueAttribute = collection != null ? collection.valueAttributeName() : "value";
      List<Object> items = new ArrayList<>();
      for (Element item : holder.getChildren()) {
        Class<?> beanClass = itemClass;
        if (collection != null) {
          for (Class<?> candidate : collection.elementTypes()) {
            if (tagName(candidate).equals(item.getName())) beanClass = candidate;
          }
        }
        if (isPlain(beanClass)) {
          String text = item.getAttributeValue(valueAttribute);
          if (text != null) items.add(fromText(text, beanClass));
        }
        else {
          items.add(deserialize(item, beanClass));
        }
      }
      @SuppressWarnings("unchecked") Collection<Object> target = (Collection<Object>)accessor.read(bean);
      if (target != null && !accessor.isWritable()) {
        target.clear();
        target.addAll(items);
      }
      else {
        accessor.set(bean, Set.class.isAssignableFrom(type) ? new LinkedHashSet<>(items) : items);
      }
    }
    else if (Map.class.isAssignableFrom(type)) {
      Element holder = source;
      if (map == null || map.surroundWithTag()) {
        holder = source.getChild("map");
        if (holder == null) return;
      }
      Class<?> keyClass = typeArgument(accessor.getGenericType(), 0);
      Class<?> valueClass = typeArgument(accessor.getGenericType(), 1);
      String entryTag = map != null ? map.entryTagName() : "entry";
      String keyAttribute = map != null ? map.keyAttributeName() : "key";
      String valueAttribute = map != null ? map.valueAttributeName() : "value";
      Map<Object, Object> entries = new LinkedHashMap<>();
      for (Element entry : holder.getChildren(entryTag)) {
        String key = entry.getAttributeValue(keyAttribute);
        if (key == null) continue;
        if (isPlain(valueClass)) {
          String text = entry.getAttributeValue(valueAttribute);
          if (text != null) entries.put(fromText(key, keyClass), fromText(text, valueClass));
        }
        else if (!entry.getChildren().isEmpty()) {
          entries.put(fromText(key, keyClass), deserialize(entry.getChildren().get(0), valueClass));
        }
      }
      @SuppressWarnings("unchecked") Map<Object, Object> target = (Map<Object, Object>)accessor.read(bean);
      if (target != null && !accessor.isWritable()) {
        target.clear();
        target.putAll(entries);
      }
      else {
        accessor.set(bean, entries);
      }
    }
    else {
      Element beanElement = source.getChild(tagName(type));
      if (beanElement == null) beanElement = source;
      Object value = accessor.read(bean);
      if (value == null) {
        value = newInstance(type);
        deserializeInto(value, beanElement);
        accessor.set(bean, value);
      }
      else {
        deserializeInto(value, beanElement);
      }
    }
  }

  // values

  static boolean isPlain(Class<?> type) {
    return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class ||
           type == Character.class || type.isEnum();
  }

  private static String toText(Object value) {
    return value instanceof Enum ? ((Enum<?>)value).name() : String.valueOf(value);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object fromText(String text, Class<?> type) {
    if (type == String.class || type == Object.class) return text;
    if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text.trim());
    if (type == int.class || type == Integer.class) return Integer.parseInt(text.trim());
    if (type == long.class || type == Long.class) return Long.parseLong(text.trim());
    if (type == double.class || type == Double.class) return Double.parseDouble(text.trim());
    if (type == float.class || type == Float.class) return Float.parseFloat(text.trim());
    if (type == short.class || type == Short.class) return Short.parseShort(text.trim());
    if (type == byte.class || type == Byte.class) return Byte.parseByte(text.trim());
    if (type == char.class || type == Character.class) return text.isEmpty() ? '\0' : text.charAt(0);
    if (type.isEnum()) {
      for (Object constant : type.getEnumConstants()) {
        if (((Enum)constant).name().equals(text)) return constant;
      }
      return null;
    }
    throw new IllegalArgumentException("Not a plain type: " + type);
  }

  private static Class<?> typeArgument(Type type, int index) {
    if (type instanceof ParameterizedType) {
      Type[] args = ((ParameterizedType)type).getActualTypeArguments();
      if (index < args.length) {
        Type arg = args[index];
        if (arg instanceof Class) return (Class<?>)arg;
        if (arg instanceof ParameterizedType) return (Class<?>)((ParameterizedType)arg).getRawType();
      }
    }
    return String.class;
  }

  private static String tagName(Class<?> beanClass) {
    Tag tag = beanClass.getAnnotation(Tag.class);
    return tag != null && !tag.value().isEmpty() ? tag.value() : beanClass.getSimpleName();
  }

  private static String nameOr(String name, String fallback) {
    return name == null || name.isEmpty() ? fallback : name;
  }

  private static <T> T newInstance(Class<T> beanClass) {
    try {
      Constructor<T> constructor = beanClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create " + beanClass.getName() + ": " + e, e);
    }
  }

  // properties

  private static final List<Class<? extends Annotation>> BINDING_ANNOTATIONS =
    List.of(com.intellij.util.xmlb.annotations.Attribute.class, Tag.class, Property.class, XCollection.class, MapAnnotation.class);

  static List<PropertyAccessor> accessors(Class<?> beanClass) {
    Map<String, PropertyAccessor> result = new LinkedHashMap<>();
    for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || field.isSynthetic() || field.isAnnotationPresent(Transient.class)) continue;
        boolean annotated = BINDING_ANNOTATIONS.stream().anyMatch(field::isAnnotationPresent);
        boolean finalContainer = Modifier.isFinal(modifiers) &&
                                 (Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType()));
        if (!(Modifier.isPublic(modifiers) || annotated)) continue;
        if (Modifier.isFinal(modifiers) && !finalContainer) continue;
        if (!Modifier.isPublic(modifiers)) field.setAccessible(true);
        result.putIfAbsent(field.getName(), new PropertyAccessor(field.getName(), field, null, null));
      }
    }
    for (Method getter : beanClass.getMethods()) {
      if (Modifier.isStatic(getter.getModifiers()) || getter.getParameterCount() != 0 || getter.getDeclaringClass() == Object.class) continue;
      String name = propertyName(getter);
      if (name == null) continue;
      Method setter;
      try {
        setter = beanClass.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), getter.getReturnType());
      }
      catch (NoSuchMethodException e) {
        continue;
      }
      if (getter.isAnnotationPresent(Transient.class) || setter.isAnnotationPresent(Transient.class)) {
        result.remove(name);
        continue;
      }
      PropertyAccessor field = result.get(name);
      if (field != null && field.field.isAnnotationPresent(Transient.class)) continue;
      result.put(name, new PropertyAccessor(name, field == null ? null : field.field, getter, setter));
    }
    return new ArrayList<>(result.values());
  }

  private static String propertyName(Method getter) {
    String n = getter.getName();
    String rest;
    if (n.startsWith("get") && n.length() > 3) rest = n.substring(3);
    else if (n.startsWith("is") && n.length() > 2 && (getter.getReturnType() == boolean.class || getter.getReturnType() == Boolean.class)) rest = n.substring(2);
    else return null;
    if (!Character.isUpperCase(rest.charAt(0))) return null;
    if (rest.length() > 1 && Character.isUpperCase(rest.charAt(1))) return rest;
    return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
  }

  static final class PropertyAccessor implements Accessor {
    private final String name;
    private final Field field;
    private final Method getter;
    private final Method setter;

    PropertyAccessor(String name, Field field, Method getter, Method setter) {
      this.name = name;
      this.field = field;
      this.getter = getter;
      this.setter = setter;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Object read(Object bean) {
      try {
        return getter != null ? getter.invoke(bean) : field.get(bean);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot read " + name + ": " + e, e);
      }
    }

    @Override
    public void set(Object bean, Object value) {
      try {
        if (setter != null) setter.invoke(bean, value);
        else if (!Modifier.isFinal(field.getModifiers())) field.set(bean, value);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot set " + name + ": " + e, e);
      }
    }

    boolean isWritable() {
      return setter != null || !Modifier.isFinal(field.getModifiers());
    }

    @Override
    public Class<?> getValueClass() {
      return getter != null ? getter.getReturnType() : field.getType();
    }

    @Override
    public Type getGenericType() {
      return getter != null ? getter.getGenericReturnType() : field.getGenericType();
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
      for (AnnotatedElement e : new AnnotatedElement[]{getter, setter, field}) {
        if (e == null) continue;
        T annotation = e.getAnnotation(annotationClass);
        if (annotation != null) return annotation;
      }
      return null;
    }
  }
}
