/*
 * Bridges Java and the Corona Lua state in both directions. pushHashtable and pushValue turn Java
 * Hashtables, including nested ones, into Lua tables. dispatchEvent and sendRuntimeEvent queue a
 * CoronaRuntimeTask, so the pushes and the call into Lua run on the Corona runtime thread; the
 * event goes either to a listener reference or to Runtime:dispatchEvent. lua_params reads a Lua
 * table argument into a Java map once, at construction, and lua_listener pairs a listener
 * reference with an event Hashtable that carries a "name" entry.
 */
package com.cydenia.utils;

import android.os.Bundle;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class lua_utils {

    private static final String TAG = "lua_utils 1.05";

    /**
     * Shared by every print_debug call and by bundle2string; because it is static, one
     * SetDebugMode call switches logging for all callers.
     */
    public static boolean debug_mode = false;

    private static void print_debug(String msg) {
        if (debug_mode) {
            System.out.println(TAG + ": " + msg);
        }
    }


    /**
     * Returns null both when debug_mode is off and when b is null, so the text is built only for
     * debug output. Each key becomes a line such as " score => 10;" inside "Bundle { ... }".
     */
    public static String bundle2string(Bundle b) {

        if (!debug_mode) return null;

        String result;

        if (b == null) return null;

        result = "Bundle {\n";
        for (String key : b.keySet()) {
            result += " " + key + " => " + b.get(key) + ";\n";
        }
        result += "}";

        return result;
    }


    /**
     * Prints every entry with TAG whether or not debug_mode is set.
     */
    public static void print_map(Map<String, Object> map) {

        if (map == null) return;

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            String msg = key + ": " + value;
            System.out.println(TAG + ": " + msg);
        }
    }


    /**
     * Hashtable holds no null keys or values, so both toString calls always have an object to work
     * on.
     */
    public static void print_hashtable(Hashtable<Object, Object> t) {

        if (t == null) return;

        for (Map.Entry<Object, Object> set : t.entrySet()) {
            String key = set.getKey().toString();
            String value = set.getValue().toString();
            String msg = key + ": " + value;
            System.out.println(TAG + ": " + msg);
        }
    }


    /**
     * This public entry keeps the listener reference after dispatch, so the same reference can be
     * used again.
     */
    public static void dispatchEvent(final int listener, final Hashtable<Object, Object> event) {
        dispatchEvent(listener, event, false);
    }

    private static void dispatchEvent(final Integer listener, final Hashtable<Object, Object> event, final boolean release_listener) {

        // A null reference and the values -1 and -2 are treated as no listener, and nothing is
        // queued.
        if (null == listener || listener == -1 || listener == -2) return;

        // The call to CoronaLua.dispatchEvent() must be NOT done by the calling thread but
        // instead by the Corona runtime thread. So, create a task object to do so.
        Hashtable<Object, Object> event_copy = null;
        // The copy is taken now, on the calling thread, so changes the caller makes to event later
        // do not reach the queued task. It is a shallow copy, so nested Hashtables are still
        // shared.
        if (event != null) event_copy = new Hashtable<>(event);

        final Hashtable<Object, Object> event_copy_final = event_copy;

        CoronaRuntimeTask task = new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {

                // Verify that the runtime still exists.
                if (runtime == null) return;

                LuaState L = runtime.getLuaState();
                if (L == null) return;

                // send event
                int top = 0;
                try {
                    // The stack height is saved so that, if pushing or dispatching throws, setTop
                    // can drop whatever was left on the stack.
                    top = L.getTop();
                    pushHashtable(L, event_copy_final);
                    // CoronaLua.dispatchEvent calls the referenced listener with the event table
                    // just pushed and expects no results.
                    CoronaLua.dispatchEvent(L, listener, 0);
                    print_debug("dispatch");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        L.setTop(top);
                    } catch (Exception ignored) {}
                }

                // This runs after the try block, so the reference is deleted even when the
                // dispatch threw.
                if (release_listener) {
                    try {
                        CoronaLua.deleteRef(L, listener);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };

        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        // With no Corona activity, the task is dropped and no Lua call is made.
        if (coronaActivity != null) coronaActivity.getRuntimeTaskDispatcher().send(task);
    }


    public static void sendRuntimeEvent(final Hashtable<Object, Object> event) {

        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        // Unlike dispatchEvent, a null event is rejected here rather than sent as an empty table.
        if (null == coronaActivity || event == null) return;

        final Hashtable<Object, Object> event_copy = new Hashtable<>(event);

        CoronaRuntimeTask task = new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {

                // Verify that the runtime still exists.
                if (runtime == null) return;

                LuaState L = runtime.getLuaState();
                if (L == null) return;

                // send event
                int top = 0;
                try {
                    top = L.getTop();
                    L.getGlobal("Runtime");
                    L.getField(-1, "dispatchEvent");  // -> func
                    L.pushValue(-2); // -> func, Runtime
                    pushHashtable(L, event_copy); // -> func, Runtime, event , put event
                    // This is Runtime:dispatchEvent(event). call pops the function and both
                    // arguments; pop then removes the Runtime table from getGlobal.
                    L.call(2, 0); // dispatch
                    L.pop(1);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        L.setTop(top);
                    } catch (Exception ignored) {}
                }
            }
        };

        coronaActivity.getRuntimeTaskDispatcher().send(task);
    }


    /**
     * A null table pushes an empty Lua table, so callers always get exactly one new table on the
     * stack.
     */
    public static void pushHashtable(LuaState L, Hashtable<Object, Object> table) {

        if (table == null) {
            L.newTable();
            return;
        }

        L.newTable(0, table.size());
        // top is the table's absolute index. A relative index such as -1 would stop pointing at
        // the table once the key and value are pushed above it.
        int top = L.getTop();

        for (Map.Entry<Object, Object> set : table.entrySet()) {
            Object key = set.getKey();
            Object value = set.getValue();

            pushValue(L, key);
            pushValue(L, value);
            // setTable pops the key and the value, which leaves only the table on the stack before
            // the next entry. A value of an unsupported type is pushed as nil, and assigning nil
            // leaves that key out of the table.
            L.setTable(top);

        }
    }


    /**
     * Checks Java types in order and pushes the matching Lua value; anything not listed, including
     * null, becomes nil.
     */
    public static void pushValue(LuaState L, Object value) {

        if (value instanceof String) {
            L.pushString((String) value);

        } else if (value instanceof Integer) {
            L.pushInteger((Integer) value);

        } else if (value instanceof Long) {
            // A Long is sent as a double, so values beyond 2^53 lose precision: 9007199254740993
            // arrives as 9007199254740992.
            L.pushNumber(((Long) value).doubleValue());

        } else if (value instanceof Double) {
            L.pushNumber((Double) value);

        } else if (value instanceof Boolean) {
            L.pushBoolean((Boolean) value);

        } else if (value instanceof byte[]) {
            L.pushString((byte[]) value);

        } else if (value instanceof Hashtable) { // nested table
            // Recurses into nested Hashtables. The cast is unchecked, so their keys and values go
            // through pushValue like any others.
            pushHashtable(L, (Hashtable<Object, Object>) value);

        } else {
            L.pushNil();
        }
    }

    // parses a Lua params table and stores the params
    public static class lua_params {

        private LuaState L;
        /**
         * Stack index of the params table. It is compared with getTop and used again after
         * pushNil, so it has to be a positive absolute index.
         */
        private int index;

        /**
         * Holds the parsed values: String, Double for every Lua number, Boolean, ArrayList<String>
         * for tables, and Integer registry references for functions.
         */
        private Hashtable<String, Object> params;

        public lua_params(LuaState L, int index) {
            this.L = L;
            this.index = index;
            this.params = new Hashtable<>();
            // Parsing happens once, here; later changes to the Lua table are not seen by the
            // getters.
            parse_lua_table();
        }

        public void print_params() {
            lua_utils.print_map(params);
        }

        private void parse_lua_table() {

            print_debug("parse_lua_table");

            int paramsTableIndex = index;

            // When the index is past the top of the stack, params stays empty and every getter
            // returns its default.
            if(L.getTop() < paramsTableIndex) {
                print_debug("no param at specified index: " + paramsTableIndex);
                return;
            }
            if (L.isTable(paramsTableIndex)) { // Traverse the table
                L.pushNil();
                // Each next call pops the previous key and pushes the next key and value. The pop
                // at the end of the loop removes the value and leaves the key for the next call.
                while (L.next(paramsTableIndex)) {
                    // Only string keys are read, so array entries of the params table are skipped.
                    // Because the type is checked first, toString is never applied to a non-string
                    // key, which would disturb next.
                    if (L.type(-2).equals(LuaType.STRING)) { // key is a string

                        String key = L.toString(-2);
                        LuaType type = L.type(-1);

                        switch (type) {

                            case STRING:
                                String valueString = L.toString(-1);
                                params.put(key, valueString);
                                break;

                            case NUMBER:
                                Double valueNumber = L.toNumber(-1);
                                params.put(key, valueNumber);
                                break;

                            case BOOLEAN:
                                Boolean bool = L.toBoolean(-1);
                                params.put(key, bool);
                                break;

                            case TABLE:
                                // Only the sequence counted by the length operator is read, and
                                // non-string elements are dropped: {"a", 5, "b"} becomes ["a",
                                // "b"], and keyed entries are ignored.
                                int t_length = L.length(-1);
                                ArrayList<String> array = new ArrayList<>();
                                for (int i = 1; i <= t_length; i++) {
                                    L.rawGet(-1, i); // only string entries are kept
                                    if (L.type(-1) == LuaType.STRING) array.add(L.toString(-1));
                                    L.pop(1);
                                }
                                params.put(key, array);
                                break;

                            case FUNCTION:
                                // Each parse creates a new reference to the function. The
                                // reference lasts until it is deleted, for instance by
                                // lua_listener.dispatch_and_release.
                                Integer func = CoronaLua.newRef(L, -1);
                                params.put(key, func);
                                break;

                            default:
                                break;
                        }

                    } else {
                        print_debug("non string parameter name specified, skipping entry");
                    }
                    L.pop(1);
                }
            } else {
                print_debug("param must be a lua table");
            }
        }

        /**
         * Returns false both when the key is missing and when its value is not a boolean.
         */
        public boolean get_boolean(String param) {
            boolean result = false;
            Object param_value = get_param(param);
            if (param_value instanceof Boolean) result = (boolean) param_value;
            return result;
        }

        public String get_string(String param) {
            String result = null;
            Object param_value = get_param(param);
            if (param_value instanceof String) result = (String) param_value;
            return result;
        }

        public Integer get_integer(String param) {
            Integer result = null;
            Object param_value = get_param(param);
            // Lua numbers are stored as Double, so the fraction is cut toward zero: 3.9 gives 3
            // and -2.5 gives -2.
            if (param_value instanceof Double) result = ((Double) param_value).intValue();
            return result;
        }

        public Long get_long(String param) {
            Long result = null;
            Object param_value = get_param(param);
            if (param_value instanceof Double) result = ((Double) param_value).longValue();
            return result;
        }

        public Double get_double(String param) {
            Double result = null;
            Object param_value = get_param(param);
            if (param_value instanceof Double) result = (Double) param_value;
            return result;
        }

        /**
         * Only function values are stored as Integer, so a numeric parameter never comes back as a
         * reference here.
         */
        public Integer get_function_ref(String param) {
            Integer result = null;
            Object param_value = get_param(param);
            if (param_value instanceof Integer) result = (Integer) param_value;
            return result;
        }

        public ArrayList<String> get_list(String param) {
            ArrayList<String> result = null;
            Object param_value = get_param(param);
            if (param_value instanceof ArrayList) result = (ArrayList<String>) param_value;
            return result;
        }

        private Object get_param(String param_name) {
            Object result = null;
            if (this.params != null && this.params.containsKey(param_name)) result = this.params.get(param_name);
            return result;
        }
    }


    // event & listener wrapper
    public static class lua_listener {

        private Integer listener_ref;
        private String event_name;
        /**
         * Starts with a "name" entry set by the constructor. This map, or the one passed to
         * set_event, is what dispatch sends.
         */
        private Hashtable<Object, Object> event;

        public lua_listener(Integer listener_ref, String event_name) {
            this.listener_ref = listener_ref;
            this.event = new Hashtable<>();
            set_event_name(event_name);
        }

        public void dispatch() {
            if (this.listener_ref != null) {
                // dispatchEvent copies the map when it is called, so the event can be changed and
                // dispatched again afterwards.
                dispatchEvent(this.listener_ref, this.event);
            } else {
                print_debug("no listener reference");
            }
        }

        public void dispatch_custom_event(Hashtable<Object, Object> custom_event) {
            if (this.listener_ref != null) {
                // The custom event is sent as given; no "name" entry is added to it.
                dispatchEvent(this.listener_ref, custom_event);
            } else {
                print_debug("no listener reference");
            }
        }

        public Integer get_listener_ref() {
            return listener_ref;
        }

        public String get_event_name() {
            return event_name;
        }

        public void set_event_name(String event_name) {
            if (event_name != null) {
                this.event_name = event_name;
                event.put("name", event_name);
            }
        }

        public Hashtable<Object, Object> get_event() {
            return event;
        }

        /**
         * The replacement map is used as it is; it gets a "name" entry only if set_event_name is
         * called afterwards.
         */
        public void set_event(Hashtable<Object, Object> event) {
            this.event = event;
        }

        public void add_event_param(Object param_name, Object param_value) {
            // Hashtable rejects null keys and values with a NullPointerException, so both are
            // dropped with a debug message instead.
            if (param_name == null) {
                print_debug("add_event_param: null key, ignored");
                return;
            }
            if (param_value == null) {
                print_debug("add_event_param: null value for '" + param_name + "', ignored");
                return;
            }
            this.event.put(param_name, param_value);
        }

        public void remove_event_param(Object param_name) {
            if (param_name != null) this.event.remove(param_name);
        }


        public void dispatch_and_release() {
            if (this.listener_ref != null) {
                // The reference is deleted on the runtime thread after the dispatch, while
                // listener_ref in this object keeps its old value.
                dispatchEvent(this.listener_ref, this.event, true);
            } else {
                print_debug("no listener reference");
            }
        }
    }


    public static void SetDebugMode(boolean value) {
        debug_mode = value;
    }

}
