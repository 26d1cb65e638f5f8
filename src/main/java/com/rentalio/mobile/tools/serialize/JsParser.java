/*
 * Converts objects to and from JSON text with json-simple, using reflection over classes marked
 * @JsObject. serialize reads each object's non-final, non-static, non-transient fields and its
 * non-private @JsMethod getters up the superclass chain while @JsObject is present, recursing into
 * nested objects and collections. deserialize parses text and fills new instances field by field,
 * converting scalars from their string form. Field and method lists are cached per class in static
 * maps shared by every parser and guarded by one lock, while ignore lists and handlers belong to
 * each instance and are applied on every call.
 */
package com.rentalio.mobile.tools.serialize;

import com.rentalio.json.JsMethod;
import com.rentalio.json.JsObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class JsParser {

    /**
     * Per-class cache of the fields getFields collects, filled lazily by both serialize_object and
     * deserializeObject and kept for the life of the process; being static, it is shared by every
     * parser instance.
     */
    static HashMap<Class, List<Field>> classList = new HashMap<>();
    static HashMap<Class, List<Method>> methodList = new HashMap<>();
    /**
     * Guards the two static caches; only the gets and puts are held under it, so two threads
     * missing the same class may each build a list, and the later put replaces the earlier one
     * with an equivalent list.
     */
    static ReentrantLock lock = new ReentrantLock();

    /**
     * Classes are matched exactly, so subclasses are not covered: instances serialize to null and
     * are dropped, fields holding them are skipped, and deserializing into them yields null.
     */
    HashSet<Class> ignoreClass = new HashSet<>();
    HashMap<Class, HashSet<String>> ignoreFields = new HashMap<>();
    /**
     * Keyed by runtime class and matched on the Java method name, not on the JSON key.
     */
    HashMap<Class, HashSet<String>> ignoreMethods = new HashMap<>();
    /**
     * Looked up by exact class: the object's runtime class in serialize_object and the field's
     * declared type for collection fields in writeValue; a false return drops that object or
     * field.
     */
    HashMap<Class, JsSerialize> serializeHandler = new HashMap<>();
    /**
     * A single handler for every class; when set, it decides the concrete class for each nested
     * JSON object during deserialization.
     */
    JsDeserializeConvert deserializeConvertHandler = null;
    /**
     * When true, empty arrays and nested objects with no keys are omitted; for example, a list
     * field holding only nulls produces an empty array and is left out, while with false it is
     * written as [].
     */
    boolean ignoreEmptyField = true;

    public boolean isIgnoreEmptyField() {
        return ignoreEmptyField;
    }

    public void setIgnoreEmptyField(boolean ignoreEmptyField) {
        this.ignoreEmptyField = ignoreEmptyField;
    }

    public  void addSerializeHandler(Class type, JsSerialize handler){
        serializeHandler.put(type,handler);
    }

    /**
     * The type argument is not used; the handler replaces any earlier one and applies to all
     * classes.
     */
    public void setDeserializeConvertHandler(Class type, JsDeserializeConvert handler){
        deserializeConvertHandler = handler;
    }

    public void addIgnore(Class type){
        ignoreClass.add(type);
    }

    /**
     * Creates the name set for a class on first use, so later names for that class accumulate in
     * it.
     */
    public  void addIgnoreField(Class type, String fieldName){
        HashSet<String> hashSet = ignoreFields.get(type);
        if(hashSet == null){
            hashSet = new HashSet<>();
            ignoreFields.put(type,hashSet);
        }
        hashSet.add(fieldName);
    }

    public  void addIgnoreMethod(Class type, String method){
        HashSet<String> hashSet = ignoreMethods.get(type);
        if(hashSet == null){
            hashSet = new HashSet<>();
            ignoreMethods.put(type,hashSet);
        }
        hashSet.add(method);
    }


    public void addIgnoreField(Class type, String... fieldNames){
        for(String name : fieldNames){
            addIgnoreField(type,name);
        }
    }

    /**
     * Collections become a JSON array of their serialized elements, dropping any element that
     * serialize_object turns into null; any other object becomes a single JSON object. The check
     * uses the runtime class, so any Collection subtype is written as an array.
     */
    public String serialize(Object object) throws IllegalAccessException, InvocationTargetException {
        if(Collection.class.isAssignableFrom(object.getClass())){
            JSONArray array = new JSONArray();
            Collection<Object> list = (Collection<Object>) object;
            for(Object o: list){
                JSONObject object1 =  serialize_object(o);
                if(object1 != null){
                    array.add(object1);
                }
            }
            return array.toJSONString();
        }
        JSONObject object1 = serialize_object(object);
        return object1.toJSONString();
    }

    private void getFields(List<Field> fields, Class type){
        if(type.getAnnotation(JsObject.class)  == null){
            return;
        }
        Field[] fs = type.getDeclaredFields();
        if(fs != null){
            for(Field f : fs) {
                // Final, static and transient fields are excluded, so only per-instance state that
                // deserializeObject can set again is read.
                if(Modifier.isFinal(f.getModifiers()))
                    continue;

                if(Modifier.isStatic(f.getModifiers()))
                    continue;

                if(Modifier.isTransient(f.getModifiers()))
                    continue;

                // Needed so that private fields can be read by f.get and assigned by f.set.
                f.setAccessible(true);
                fields.add(f);

            }
        }

        type = type.getSuperclass();
        getFields(fields,type);
    }

    private void getMethods(List<Method> methods, Class type){
        if(type.getAnnotation(JsObject.class)  == null){
            return;
        }
        Method[] ms = type.getDeclaredMethods();
        if(ms != null){
            for(Method m : ms) {
                if(Modifier.isStatic(m.getModifiers()))
                    continue;
                if(Modifier.isPrivate(m.getModifiers()))
                    continue;

                JsMethod jsMethod = m.getAnnotation(JsMethod.class);
                if (jsMethod == null)
                    continue;


                methods.add(m);
            }
        }
        type = type.getSuperclass();
        getMethods(methods,type);
    }



    private JSONObject serialize_object(Object object) throws IllegalAccessException, InvocationTargetException {
        if (object == null){
            return null;
        }

        Class type = object.getClass();
        if( ignoreClass.contains(type))
            return null;



        lock.lock();
        List<Field> fields = classList.get(type);
        List<Method> methods = methodList.get(type);
        lock.unlock();


        // On the first use of a class, its lists are built and published; ignore settings are not
        // applied here, so the cached lists stay valid for every parser instance.
        if(fields == null){
            fields = new ArrayList<>();
            getFields(fields, type);
            lock.lock();
            classList.put(type, fields);
            lock.unlock();
        }

        if(methods == null){
            methods = new ArrayList<>();
            getMethods(methods,type);
            lock.lock();
            methodList.put(type,methods);
            lock.unlock();
        }


        // The handler runs before any field is read; returning false makes this object serialize
        // to null, which removes it from arrays and from nested slots that check for null.
        JsSerialize serialize = serializeHandler.get(type);
        if(serialize != null){
            if(!serialize.onSerialize(type,object))
                return null;
        }


        JSONObject obj = new JSONObject();
        for(Field f : fields){
            HashSet<String> hashSet = ignoreFields.get(type);
            if(hashSet != null){
                if(hashSet.contains(f.getName()))
                    continue;
            }


            // A null field value produces no key at all, regardless of ignoreEmptyField.
            Object val = f.get(object);
            if (val == null)
                continue;

            // Checked against the value's runtime class, so a field declared as a supertype is
            // skipped only when the object it holds is exactly an ignored class.
            if( ignoreClass.contains(val.getClass()))
                continue;

            writeValue(obj, f, val);
        }

        for(Method m : methods) {
            JsMethod jsMethod = m.getAnnotation(JsMethod.class);

            // The JSON key comes from the annotation value, not from the method name.
            String name = jsMethod.value();
            HashSet<String> hashSet = ignoreMethods.get(type);
            if(hashSet != null){
                if(hashSet.contains(m.getName()))
                    continue;
            }

            // ignoreFields is also checked against the JSON key, so one name list can suppress
            // both a field and a getter that outputs the same key.
            HashSet<String> hashSet1 = ignoreFields.get(type);
            if(hashSet1 != null){
                if(hashSet1.contains(name))
                    continue;
            }

            // Invoked with no arguments; an annotated method that takes parameters throws
            // IllegalArgumentException out of serialize.
            Object val = m.invoke(object);
            if (val == null)
                continue;


            // Getter collections follow the same element rules as writeValue, but skip the
            // collection-handler check.
            if (Collection.class.isAssignableFrom(val.getClass())) {
                Collection<Object> ls = (Collection<Object>) val;
                JSONArray array = new JSONArray();
                for (Object o : ls) {
                    if (o == null)
                        continue;

                    if (o.getClass().isPrimitive()) {
                        array.add(o);
                    } else if (o.getClass().isEnum()) {
                        array.add(o.toString());
                    } else if (o instanceof String) {
                        array.add(o);
                    } else if (o instanceof Double) {
                        array.add(o);
                    } else if (o instanceof Float) {
                        array.add(o);
                    } else if (o instanceof Integer) {
                        array.add(o);
                    } else if (o instanceof Long) {
                        array.add(o);
                    } else if (o instanceof Byte) {
                        array.add(o);
                    } else if (o instanceof Boolean) {
                        array.add(o);
                    } else if (o instanceof Date) {
                        // Dates are formatted in the JVM default time zone; the trailing Z in the
                        // pattern is a literal character, not a zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                        array.add(dateFormat.format(o));
                    }else {
                        JSONObject js = serialize_object(o);
                        if(js != null && (js.size() > 0 || !ignoreEmptyField))
                            array.add(js);
                    }
                }

                // With ignoreEmptyField on, a getter returning an empty list, or one whose items
                // were all dropped, writes no key.
                if(array.size() <= 0 && ignoreEmptyField)
                    continue;

                obj.put(name, array);

            } else if (val.getClass().isPrimitive()) {
                obj.put(name, val);
            } else if (val.getClass().isEnum()) {
                obj.put(name, val.toString());
            } else if (val instanceof String) {
                obj.put(name, val);
            }  else if (val instanceof Double) {
                obj.put(name, val);
            } else if (val instanceof Float) {
                obj.put(name, val);
            }  else if (val instanceof Integer) {
                obj.put(name, val);
            }  else if (val instanceof Long) {
                obj.put(name, val);
            }  else if (val instanceof Byte) {
                obj.put(name, val);
            }  else if (val instanceof Boolean) {
                obj.put(name, val);
            }  else if (val instanceof Date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                obj.put(name, dateFormat.format(val));
            }else {
                // Unlike writeValue, a nested getter result is stored even when it has no keys,
                // and is stored as JSON null when serialize_object returns null.
                obj.put(name, serialize_object(val));
            }
        }



        return obj;

    }

    /**
     * Chooses the JSON form by the field's declared type for collections and maps, and by the
     * value's runtime class otherwise; every key written here is the Java field name.
     */
    private void writeValue(JSONObject obj, Field f, Object val) throws InvocationTargetException, IllegalAccessException {
        if (Collection.class.isAssignableFrom(f.getType()) ) {
            // The handler is found by the declared collection type, for example List.class for a
            // List field, not by the element class.
            JsSerialize serialize = serializeHandler.get(f.getType());
            if(serialize != null){
                if(!serialize.onSerialize(f.getType(),val))
                    return;
            }


            Collection<Object> list = (Collection<Object>) val;
            JSONArray array = new JSONArray();
            for (Object o : list) {
                if (o == null)
                    continue;

                if (o.getClass().isPrimitive()) {
                    array.add(o);
                } else if (o.getClass().isEnum()) {
                    array.add(o.toString());
                } else if (o instanceof String) {
                    array.add(o);
                } else if (o instanceof Double) {
                    array.add(o);
                } else if (o instanceof Float) {
                    array.add(o);
                } else if (o instanceof Integer) {
                    array.add(o);
                } else if (o instanceof Long) {
                    array.add(o);
                } else if (o instanceof Byte) {
                    array.add(o);
                } else if (o instanceof Boolean) {
                    array.add(o);
                } else if (o instanceof Date) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                    array.add(dateFormat.format(o));
                }else {
                    JSONObject js = serialize_object(o);
                    // A nested element is kept only when serialize_object returned an object that
                    // has keys or empty objects are allowed.
                    if(js != null && (js.size() > 0 || !ignoreEmptyField))
                        array.add(js);
                }
            }


            if(array.size() > 0 || !ignoreEmptyField)
                obj.put(f.getName(), array);
        } else if (Map.class.isAssignableFrom(f.getType())) {
            // Map keys are copied unchanged and every value goes through serialize_object, so
            // entries are kept even when the value is null or empty, independent of
            // ignoreEmptyField.
            Map<Object, Object> objectMap = (Map<Object, Object>) val;
            Map<Object, JSONObject> objectHashMap = new HashMap<>();
            for (Object key : objectMap.keySet()) {
                objectHashMap.put(key, serialize_object(objectMap.get(key)));
            }
            obj.put(f.getName(), objectHashMap);


        } else if(val.getClass().isArray()){
            // array fields are not written
        }
        else if (val.getClass().isPrimitive()) {
            obj.put(f.getName(), val);
        } else if (val.getClass().isEnum()) {
            obj.put(f.getName(), val.toString());
        } else if (val instanceof String) {
            obj.put(f.getName(), val);
        } else if (val instanceof Double) {
            obj.put(f.getName(), val);
        } else if (val instanceof Float) {
            obj.put(f.getName(), val);
        } else if (val instanceof Integer) {
            obj.put(f.getName(), val);
        } else if (val instanceof Long) {
            obj.put(f.getName(), val);
        } else if (val instanceof Byte) {
            obj.put(f.getName(), val);
        } else if (val instanceof Boolean) {
            obj.put(f.getName(), val);
        } else if (val instanceof Date) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            obj.put(f.getName(), dateFormat.format(val));
        }else {
            // Other objects recurse; with ignoreEmptyField on, a nested object with no keys, or
            // one rejected by an ignore entry or a handler, leaves no key.
            JSONObject js = serialize_object(val);
            if(js != null && (js.size() > 0 || !ignoreEmptyField))
                obj.put(f.getName(), js);
        }

    }

    /**
     * Returns a filled instance for a JSON object, a filled list for an array, and null for a
     * top-level scalar or JSON null. Parse and reflection errors are printed and rethrown, and the
     * parser is reset either way.
     */
    public Object deserialize(String jsonString, Class cls) throws Exception {
        JSONParser parser = new JSONParser();

        try {
            Object obj = parser.parse(jsonString);

            if (obj instanceof JSONArray) {
                // For an array, cls must be a List class with a no-arg constructor whose direct
                // superclass is parameterized, for example class Items extends ArrayList<Item>;
                // the element class Item is read from that superclass.
                List list = (List) cls.getDeclaredConstructor().newInstance();
                for (Object item : (JSONArray) obj) {
                    // Recomputed for every item; a cls whose superclass is not parameterized fails
                    // with ClassCastException, which is printed and rethrown.
                    Type[] types = ((ParameterizedType) list.getClass().getGenericSuperclass()).getActualTypeArguments();
                    if (types.length > 0) {
                        Object obj1 = deserializeObject(item, null, (Class) types[0]);
                        list.add(obj1);
                    }

                }
                return list;
            } else if (obj instanceof JSONObject) {
                return deserializeObject(obj, null, cls);
            }
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            parser.reset();
        }


        return null;
    }



    /**
     * Builds one instance of cls, or of the class chosen by the convert handler, and assigns each
     * cached field from the JSON key of the same name; parent is passed only to that handler.
     * Returns null for an ignored class or when the instance cannot be constructed.
     */
    private Object deserializeObject(Object obj, Object parent, Class cls) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        Class type = cls;
        // The requested class is checked before conversion, so a class returned by the handler is
        // not tested against the ignore set.
        if( ignoreClass.contains(cls))
            return null;


        if(deserializeConvertHandler != null) {
            // Whenever a handler is set, this cast requires obj to be a JSONObject.
            type = deserializeConvertHandler.onConvert((JSONObject) obj, parent, cls);
        }


        // The caches are shared with serialization, so a class first seen here is not scanned
        // again when it is serialized.
        lock.lock();
        List<Field> fields = classList.get(type);
        List<Method> methods = methodList.get(type);
        lock.unlock();

        if(fields == null){
            fields = new ArrayList<>();
            getFields(fields, type);
            lock.lock();
            classList.put(type, fields);
            lock.unlock();
        }

        if(methods == null){
            methods = new ArrayList<>();
            getMethods(methods,type);
            lock.lock();
            methodList.put(type,methods);
            lock.unlock();
        }




        Object ins = null;
        try {
            // Requires a no-arg constructor that reflection can call; any failure is printed and
            // yields null, which the JSONObject field branch below treats as leaving the field
            // unset.
            ins  = type.getDeclaredConstructor().newInstance();
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }






        for(Field f : fields) {
            try {

                // Ignore names are looked up by the converted type, not by the requested class.
                HashSet<String> hashSet = ignoreFields.get(type);
                if(hashSet != null){
                    if(hashSet.contains(f.getName()))
                        continue;
                }


                // for generic fields the concrete type is taken from the field's default value
                Class fieldType;
                if (f.getGenericType() instanceof Class) {
                    fieldType = (Class) f.getGenericType();
                }
                else {

                    // For a generic field such as List<Item> whose initializer is null, this
                    // throws NullPointerException, and the catch below skips just that field.
                    fieldType = f.get(ins).getClass();
                }
                Object value = null;
                // Only JSONObject input has keys; for any other obj, every field is skipped and a
                // bare instance is returned.
                if(obj instanceof JSONObject) {
                    value = ((JSONObject) obj).get(f.getName()) ;
                }
                // A missing key and JSON null both leave the field at its constructed value.
                if (value == null)
                    continue;

                if (value instanceof JSONObject) {
                    // ins becomes the parent that the convert handler sees for the nested object.
                    Object fieldValue = deserializeObject(value, ins, fieldType);
                    if(fieldValue != null){
                        f.set(ins, fieldValue);
                    }
                }else if (value instanceof JSONArray) {
                    JSONArray jarr = (JSONArray) value;
                    // A fresh list of the field value's class replaces the initializer, so any
                    // items it held are discarded. Its element type comes from that class's
                    // parameterized superclass, as in deserialize, so the initializer must be an
                    // instance of a class like Items extends ArrayList<Item>.
                    List list = (List) fieldType.getDeclaredConstructor().newInstance();
                    Type[] types = ((ParameterizedType) list.getClass().getGenericSuperclass()).getActualTypeArguments();
                    if (types.length > 0) {
                        for (Object o : jarr) {
                            Object obj1 = null;

                            if(((Class)types[0]).isEnum()){
                                // Enum elements match by constant name; an unknown name throws,
                                // and the catch skips the whole field, not just that element.
                                obj1 = Enum.valueOf((Class)types[0],o.toString());
                            } else  if (types[0] == String.class) {
                                obj1 = o.toString();
                            } else if (types[0] == Double.class || fieldType == double.class) {
                                // Numbers convert through their string form: a JSON 7, parsed as a
                                // Long, becomes Integer 7 in an Integer list, while 7.5 in an
                                // Integer list throws NumberFormatException and the whole field is
                                // skipped.
                                obj1 = Double.parseDouble(o.toString());
                            } else if (types[0] == Float.class || fieldType == float.class) {
                                obj1 = Float.parseFloat(o.toString());
                            } else if (types[0] == Integer.class || fieldType == int.class) {
                                obj1 = Integer.parseInt(o.toString());
                            } else if (types[0] == Long.class || fieldType == long.class) {
                                obj1 = Long.parseLong(o.toString());
                            } else if (types[0] == Byte.class || fieldType == byte.class) {
                                obj1 = Byte.parseByte(o.toString());
                            } else if (types[0] == Boolean.class || fieldType == boolean.class) {
                                obj1 = Boolean.parseBoolean(o.toString());
                            } else if (types[0] == Date.class) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                                try {
                                    // A date that fails to parse is printed and added to the list
                                    // as null.
                                    obj1 = dateFormat.parse(o.toString());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }else if (((Class) types[0]).isPrimitive()) {
                                obj1 = ((Class)f.getGenericType()).cast(o);
                            }else {
                                // Nested objects recurse with ins as parent; a null result is
                                // still added to the list.
                                obj1 = deserializeObject(o, ins, (Class) types[0]);
                            }

                            list.add(obj1);
                        }
                        // The field is assigned only after every element has converted.
                        f.set(ins, list);
                    }
                } else if (f.getGenericType() instanceof Class && value instanceof JSONValue) {
                    System.out.println(value.toString());

                } else if (fieldType.isEnum()) {
                    // Enum fields need the exact constant name as the JSON string.
                    f.set(ins, Enum.valueOf(fieldType,value.toString()));
                } else if (fieldType == String.class) {
                    f.set(ins, value.toString());
                } else if (fieldType == Double.class || fieldType== double.class) {
                    f.set(ins, Double.parseDouble(value.toString()));
                } else if (fieldType == Float.class || fieldType == float.class) {
                    f.set(ins, Float.parseFloat(value.toString()));
                } else if (fieldType == Integer.class || fieldType == int.class) {
                    // Scalars go through toString and then a parse: JSON 42 arrives as Long 42 and
                    // becomes Integer 42, while JSON 1.5 for an int field throws
                    // NumberFormatException and the field keeps its constructed value.
                    f.set(ins, Integer.parseInt(value.toString()));
                } else if (fieldType  == Long.class || fieldType == long.class) {
                    f.set(ins, Long.parseLong(value.toString()));
                } else if (fieldType  == Byte.class || fieldType == byte.class) {
                    f.set(ins, Byte.parseByte(value.toString()));
                } else if (fieldType  == Boolean.class || fieldType == boolean.class) {
                    // Any string other than true, in any letter case, gives false.
                    f.set(ins, Boolean.parseBoolean(value.toString()));
                } else if (fieldType  == Date.class) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                    try {
                        // Expects the same pattern that serialize writes, read in the JVM default
                        // time zone.
                        Object dt = dateFormat.parse(value.toString());
                        f.set(ins, dt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }else if (fieldType.isPrimitive()) {
                    f.set(ins, ((Class)f.getGenericType()).cast(value));
                }else {
                    // A field type with no matching rule is printed and left unset.
                    System.out.println(fieldType.toString());

                }
            }catch (Exception e){
                // A failure on one field is printed and skips only that field; the remaining
                // fields are still filled and the instance is returned.
                e.printStackTrace();
            }

        }
        return ins;
    }
}
