/*
 * Turns a stored object into paired lists of captions and display strings: attribute names are
 * collected through the class-attribute chain, sorted by a per-name order, and each value is read
 * reflectively. The public hooks for visibility, order, captions, extra names and values are all
 * called by the constructor, so a subclass sets them by overriding. Static helpers map short or
 * partial names to class names and resolve logic classes. Once a desktop class loader is set, they
 * switch to desktop view and comet names.
 */
package com.calrovio.core;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

public class ObjectDump
{
    private final StoredObject so;
    private final ClassAttribute<? extends StoredObject> ca;
    /**
     * Labels and values are filled together, so index i of one pairs with index i of the other,
     * and both are complete once construction ends.
     */
    private final Vector<String> labels = new Vector<String>();
    private final Vector<String> values = new Vector<String>();

    public ObjectDump(StoredObject object) {
        this.so = object;
        // getValue looks up its reader methods through this class attribute.
        this.ca = StoredObjectUtility.classAttribute(this.so.getClass());

        // The overridable hooks run during construction, so an override sees a subclass's own
        // fields still at their default values.
        this.buildAttributes();
    }


    /**
     * Recurses to the root first, so ancestor attributes come before the subclass's own. Names in
     * the protected columns, or hidden by getVisibility, are dropped.
     */
    private void collectAttributeNames(ClassAttribute<?> ca, Vector<String> names, StringList protCols) {
        ClassAttribute<?> pca;

        if ((pca = ca.getParent()) != null)
            this.collectAttributeNames(pca, names, protCols);

        for (String s : ca.getAttributes())
            if (protCols.indexOf(s) < 0 && this.getVisibility(s))
                names.add(s);
    }


    private void buildAttributes() {
        StringList protCols = StoredObjectUtility.protectedColumns(this.so.getClass());
        Vector<String> names = new Vector<String>();

        this.collectAttributeNames(this.ca, names, protCols);

        String[] extra = this.getExtraAttributes();

        if (extra != null && extra.length == 0)
            extra = null;

        // Extra names are appended after the collected ones, skipping any already present.
        if (extra != null)
            for (String t : extra)
                if (!names.contains(t))
                    names.add(t);

        // With no names, labels and values stay empty.
        if (names.size() == 0)
            return;

        String tname = null;
        int i;

        // swap a later name with a lower order into the current position
        for (i = 0; i < names.size(); i++) {
            String name = names.get(i);
            // k ends at the later name with the lowest order, if that is strictly lower than this
            // name's. Equal orders never swap, so with the default order every name keeps its
            // collected place.
            int k = -1;

            for (int j = i + 1; j < names.size(); j++)
                if (this.getOrder(name) > this.getOrder(names.get(j)))
                    name = names.get(k = j);

            // This is a selection sort: after step i, position i holds a name with the lowest
            // order from i onwards. For example, orders A=3, B=1, C=2 become B, A, C after step 0,
            // then B, C, A after step 1.
            if (k != -1) {
                tname = names.get(i);
                names.set(i, names.get(k));
                names.set(k, tname);
            }
        }

        Object v = null;

        for (i = 0; i < names.size(); i++) {
            String name = names.get(i);
            v = this.getValue(name);

            // A null value shows as the text <NULL>, and customizeValue receives that text rather
            // than null.
            if (v == null)
                v = "<NULL>";

            v = this.customizeValue(name, v);

            this.labels.add(this.getCaption(name));
            this.values.add(v.toString());
        }
    }


    public String[] getExtraAttributes() {
        return null;
    }


    public String getCaption(String attributeName) {
        return StringUtility.makeLabel(attributeName);
    }


    public boolean getVisibility(String attributeName) {
        return true;
    }


    public int getOrder(String attributeName) {
        return Integer.MIN_VALUE;
    }


    /**
     * Reads the attribute through the method the class attribute maps its name to, then converts
     * the result by return type. Any exception is swallowed and the value reached so far is
     * returned, which may be null.
     */
    private Object getValue(String attributeName) {
        Object value = null;

        try {
            Method m = this.ca.getMethod(attributeName);
            value = m.invoke(this.so, null);
            Class<?> c = m.getReturnType();

            // Money, dates, times, strings and, below, floating-point and Rate values are returned
            // as read.
            if (Money.class == c
                ||Date.class == c
                ||Time.class == c
                ||Timestamp.class == c
                ||String.class == c) {
                ;
            } else if (boolean.class == c || Boolean.class == c) {
                // A null Boolean throws here, and the outer catch leaves value null, which is
                // later shown as <NULL>.
                value = ((Boolean) value).booleanValue() ? "Yes" : "No";
            } else if (Rate.class == c
                    || float.class == c
                    || double.class == c
                    || Float.class == c
                    || Double.class == c) {
                ;
            } else if (byte.class == c
                    || int.class == c
                    || long.class == c
                    || short.class == c
                    || Number.class.isAssignableFrom(c)) {
                // For an int attribute, a get<Name>Value method is tried; for attribute Status
                // that is getStatusValue. If it is absent or fails, the plain int is kept. Other
                // integral types are returned unchanged.
                if (int.class == c) {
                    try {
                        value = this.so.getClass()
                                       .getMethod("get" + attributeName + "Value")
                                       .invoke(this.so, null);
                    } catch (Exception e) {
                        ;
                    }
                }
            } else if (Id.class == c) {
                // For an Id, the object's own get<Name> method is looked up. Its return type
                // decides between a stream description and the object fetched through that method.
                Method objM = this.so.getClass().getMethod("get" + attributeName);
                c = objM.getReturnType();

                if (c == StreamData.class) {
                    String[] mimes = null;

                    try {
                        mimes = (String[])this.so.getClass()
                            .getMethod("contentTypes", String.class).invoke(null, attributeName);
                    }
                    catch (Exception e) {
                    }

                    // Only a single content type equal to image/ yields Image. A missing or
                    // non-static contentTypes method, a null result or any other list yields
                    // Binary.
                    boolean imageOnly = mimes != null && mimes.length == 1 && mimes[0].equals("image/");

                    value = imageOnly ? "Image" : "Binary";
                } else {
                    value = objM.invoke(this.so, null);
                }
            }
        } catch (Throwable e) {
            ;
        }
        return value;
    }


    /**
     * The returned object's toString becomes the displayed value.
     */
    public Object customizeValue(String attributeName, Object value) {
        return value;
    }


    public final StoredObject getObject() {
        return this.so;
    }


    public Vector<String> getLabels() {
        return this.labels;
    }


    public Vector<String> getValues() {
        return this.values;
    }


    public String getName() {
        return getName(this.so);
    }


    /**
     * For com.calrovio.core.Person this passes Person to makeLabel. A class without a package also
     * works, since lastIndexOf returns -1 and the whole name is kept.
     */
    static public String getName(StoredObject so) {
        String name = so.getClass().getName();

        return StringUtility.makeLabel(name.substring(name.lastIndexOf('.') + 1));
    }


    /**
     * Writes one label: value line per entry, pairing the two lists by index.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int i = 0;

        for (String s : this.values)
            sb.append(this.labels.get(i++)).append(": ").append(s).append('\n');

        return sb.toString();
    }


    static public final String getPackageName() {
        return "com.calrovio.hplus";
    }


    /**
     * Returns null when no candidate class exists.
     */
    static public final String guessClass(String name) {
        name = name.trim();

        // A name without a dot is run through makeLabel with its spaces removed, then tried in the
        // hplus package and then in com.calrovio.core.
        if (name.indexOf('.') < 0)
            name = StringUtility.makeLabel(name).replaceAll(" ", "");

        String c, p = getPackageName();
        int dot;

        if ((dot = name.lastIndexOf('.')) < 0) {
            c = p + "." + name;

            if (!JavaClassLoader.exists(c)) {
                c = "com.calrovio.core." + name;

                if (!JavaClassLoader.exists(c))
                    c = null;
            }
        } else {
            if (dot != name.indexOf('.')) {                     // second dot in the name
                // Names with two or more dots are used as given when they exist. A missing
                // com.calrovio. name is not searched further.
                if (JavaClassLoader.exists(name))
                    return name;
                else if (name.startsWith("com.calrovio."))
                    return null;
            }

            ++dot;

            // prefix keeps its trailing dot. For a.b.Y the prefix is a.b. and the name is Y, tried
            // as com.calrovio.hplus.a.b.Y and then as com.calrovio.a.b.Y.
            String prefix = name.substring(0, dot);

            name = name.substring(dot);

            if (p.endsWith(prefix)) {
                c = p + "." + name;

                if (JavaClassLoader.exists(c))
                    return c;
            }

            // For example x.Y is tried as com.calrovio.hplus.x.Y, then as com.calrovio.x.Y.
            c = p + "." + prefix + name;

            if (!JavaClassLoader.exists(c)) {
                // Drops the last segment of the package name, giving com.calrovio.
                c = p.substring(0, p.lastIndexOf('.')) + "." + prefix + name;

                if (!JavaClassLoader.exists(c))
                    c = null;
            }
        }

        return c;
    }


    static public String createLogicName(Class<?> objectClass, String tag) {
        return createLogicName(objectClass.getName(), tag);
    }


    /*
     Resolves the logic class name for an object class name: view or comet classes
     when a desktop class loader is set, gui classes otherwise.
     */

    static public String createLogicName(String objectName, String tag) {
        // Names already in the target layer are returned unchanged: .gui. or .logic. without a
        // desktop loader, .view. with one.
        if ((desktopClassLoader == null && objectName.indexOf(".gui.") > 0)
                || objectName.indexOf(desktopClassLoader != null ? ".view." : ".logic.") > 0)
            return objectName;

        if (objectName.startsWith("com.calrovio.")) {
            // 13 and 5 are the lengths of "com.calrovio." and "core.". For example,
            // com.calrovio.core.Person with tag Editor gives p "." and c "PersonEditor", first
            // tried as com.calrovio.gui.PersonEditor.
            objectName = objectName.substring(13);

            if (objectName.startsWith("core."))
                objectName = objectName.substring(5);
        }

        // p always ends with a dot. For example, com.calrovio.hr.Person with tag Editor gives p
        // .hr. and c PersonEditor, tried first as com.calrovio.hr.gui.PersonEditor.
        int dot = objectName.lastIndexOf('.');
        String p, c;

        if (dot < 0) {
            p = ".";
            c = objectName + tag;
        } else {
            p = "." + objectName.substring(0, dot + 1);
            c = objectName.substring(dot + 1) + tag;
        }

        if (desktopClassLoader != null) {   // running on desktop
            String s = "com.calrovio" + p + "view." + c;

            if (exists(s))
                return s;

            s = "comet" + p + c;

            if (exists(s))
                return s;

            // This desktop fallback is returned without an existence check.
            return "comet.Object" + tag;
        }

        String s = "com.calrovio" + p + "gui." + c;

        if (exists(s))
            return s;

        s = "com.calrovio.gui.common." + c;

        if (exists(s))
            return s;

        s = "com.calrovio.gui.tools." + c;

        // The final gui fallback is returned without an existence check.
        return exists(s) ? s : "com.calrovio.gui.Object" + tag;
    }


    /**
     * Returns the logic node or attribute editor class.
     *
     * @param name Logic node name.
     * @return Class of logic node
     * @throws ClassNotFoundException if the class doesn't exist
     */

    public static Class<?> getLogic(String name) throws ClassNotFoundException {
        return getLogic(name, true);
    }


    /**
     * Returns the logic node or attribute editor class.
     *
     * @param name    Logic node name.
     * @param resolve Passed to the class loader lookup.
     * @return Class of logic node
     * @throws ClassNotFoundException if the class doesn't exist
     */

    public static Class<?> getLogic(String name, boolean resolve) throws ClassNotFoundException {
        // Falls back to the desktop loader only after JavaClassLoader fails. That lookup does not
        // initialize the class and ignores resolve.
        try {
            return JavaClassLoader.getLogic(name, resolve);
        } catch (ClassNotFoundException e) {
            if (desktopClassLoader == null)
                throw e;

            return Class.forName(name, false, desktopClassLoader);
        }
    }


    /**
     * Set at most once, through setDesktopClassLoader. While it is null, lookups use
     * JavaClassLoader alone and names resolve to gui classes.
     */
    private static ClassLoader desktopClassLoader = null;

    public static void setDesktopClassLoader(ClassLoader desktopClassLoader) {
        // Later calls are ignored once a loader is set. The JavaClassLoader parent becomes the
        // loader that loaded the given loader's class, not the given loader itself, and a null
        // argument throws NullPointerException at getClass.
        if (ObjectDump.desktopClassLoader == null) {
            JavaClassLoader.setParent(desktopClassLoader.getClass().getClassLoader());

            ObjectDump.desktopClassLoader = desktopClassLoader;

            // set paths for compiler and loader

            String dir = System.getProperty("user.home") + File.separatorChar +
                         "hplus" + File.separatorChar + "so" + File.separatorChar;

            // The source, class and jar directories sit under hplus/so in the user's home
            // directory.
            JavaClass.setClassDirectory(dir + "sources", dir + "classes", dir + "jars");
        }
    }


    /**
     * Checks JavaClassLoader first, then the desktop loader without initializing the class.
     */
    private static boolean exists(String s) {
        if (JavaClassLoader.exists(s))
            return true;

        if (desktopClassLoader != null) {
            try {
                Class.forName(s, false, desktopClassLoader);
                return true;
            } catch (ClassNotFoundException e) {
            }
        }

        return false;
    }
}
