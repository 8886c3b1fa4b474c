// Stand-in for JNLua's LuaState (JNLua is not served): the Lua stack API that the project calls,
// over the pure-Java Lua of org.luaj:luaj-jse. A Java function called from Lua gets a stack of its
// own holding its arguments at 1..n; its top n values are its results.
package com.naef.jnlua;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    public static final int MULTRET = -1;

    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private int nextRef = 1;
    private final Deque<List<LuaValue>> frames = new ArrayDeque<>();

    public LuaState() {
        frames.push(new ArrayList<>());
    }

    private List<LuaValue> stack() {
        return frames.peek();
    }

    private int abs(int index) {
        return index < 0 && index != REGISTRYINDEX ? stack().size() + 1 + index : index;
    }

    /** The value at index, or null where the index holds none. */
    private LuaValue value(int index) {
        if (index == REGISTRYINDEX) return registry;
        int i = abs(index);
        return i >= 1 && i <= stack().size() ? stack().get(i - 1) : null;
    }

    private LuaValue valueOrNil(int index) {
        LuaValue v = value(index);
        return v == null ? LuaValue.NIL : v;
    }

    private void push(LuaValue v) {
        stack().add(v);
    }

    private LuaValue popValue() {
        return stack().remove(stack().size() - 1);
    }

    private LuaError argError(int index, String expected) {
        LuaType t = type(index);
        return new LuaError("bad argument #" + index + " (" + expected + " expected, got "
                + (t == null ? "no value" : t.name().toLowerCase()) + ")");
    }

    private LuaValue function(final JavaFunction f) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                List<LuaValue> frame = new ArrayList<>();
                for (int i = 1; i <= args.narg(); i++) frame.add(args.arg(i));
                frames.push(frame);
                try {
                    int n = Math.min(f.invoke(LuaState.this), frame.size());
                    return LuaValue.varargsOf(frame.subList(frame.size() - n, frame.size()).toArray(new LuaValue[0]));
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(e);
                } finally {
                    frames.pop();
                }
            }
        };
    }

    // Stack

    public int getTop() {
        return stack().size();
    }

    public void setTop(int index) {
        int n = abs(index);
        while (stack().size() > n) popValue();
        while (stack().size() < n) push(LuaValue.NIL);
    }

    public void pop(int count) {
        setTop(getTop() - count);
    }

    public void remove(int index) {
        stack().remove(abs(index) - 1);
    }

    public void pushValue(int index) {
        push(valueOrNil(index));
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushInteger(int n) {
        push(LuaValue.valueOf(n));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushString(byte[] s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushJavaFunction(JavaFunction f) {
        push(function(f));
    }

    public void newTable() {
        push(new LuaTable());
    }

    public void newTable(int arrayCount, int recordCount) {
        push(new LuaTable(arrayCount, recordCount));
    }

    // Types and conversions

    /** The type of the value at index, or null where the index holds none. */
    public LuaType type(int index) {
        LuaValue v = value(index);
        return v == null ? null : LuaType.valueOf(v.typename().toUpperCase());
    }

    public boolean isTable(int index) {
        return type(index) == LuaType.TABLE;
    }

    public boolean toBoolean(int index) {
        return valueOrNil(index).toboolean();
    }

    public double toNumber(int index) {
        LuaValue n = valueOrNil(index).tonumber();
        return n.isnil() ? 0 : n.todouble();
    }

    public int toInteger(int index) {
        return (int) toNumber(index);
    }

    /** Strings and numbers as text; null for any other value. */
    public String toString(int index) {
        LuaValue v = valueOrNil(index);
        return v.isstring() ? v.tojstring() : null;
    }

    public int length(int index) {
        return valueOrNil(index).rawlen();
    }

    // Argument checks: a failed check raises a Lua error.

    public void checkType(int index, LuaType type) {
        if (type(index) != type) throw argError(index, type.name().toLowerCase());
    }

    public String checkString(int index) {
        String s = toString(index);
        if (s == null) throw argError(index, "string");
        return s;
    }

    public String checkString(int index, String d) {
        return valueOrNil(index).isnil() ? d : checkString(index);
    }

    public boolean checkBoolean(int index) {
        checkType(index, LuaType.BOOLEAN);
        return toBoolean(index);
    }

    public boolean checkBoolean(int index, boolean d) {
        return valueOrNil(index).isnil() ? d : checkBoolean(index);
    }

    public int checkInteger(int index) {
        if (valueOrNil(index).tonumber().isnil()) throw argError(index, "number");
        return toInteger(index);
    }

    public int checkInteger(int index, int d) {
        return valueOrNil(index).isnil() ? d : checkInteger(index);
    }

    // Tables

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void getField(int index, String key) {
        push(valueOrNil(index).get(key));
    }

    public void rawGet(int index, int key) {
        push(valueOrNil(index).rawget(key));
    }

    /** t[k] = v, with t at index, k and v on top; pops both. */
    public void setTable(int index) {
        LuaValue t = valueOrNil(abs(index));
        LuaValue v = popValue();
        t.set(popValue(), v);
    }

    /** Pops a key and pushes the next key and value of the table at index; false at the end. */
    public boolean next(int index) {
        LuaValue t = valueOrNil(abs(index));
        Varargs n = t.checktable().next(popValue());
        if (n.arg1().isnil()) return false;
        push(n.arg1());
        push(n.arg(2));
        return true;
    }

    /** Pops the top value into the registry and returns its reference (-1 for nil). */
    public int ref(int index) {
        LuaValue v = popValue();
        if (v.isnil()) return -1;
        valueOrNil(index).rawset(nextRef, v);
        return nextRef++;
    }

    public void unref(int index, int reference) {
        if (reference > 0) valueOrNil(index).rawset(reference, LuaValue.NIL);
    }

    /** Sets the functions into the global table name (made where missing) and leaves it on the stack. */
    public void register(String name, NamedJavaFunction[] functions) {
        LuaValue t = globals;
        for (String part : name.split("\\.")) {
            LuaValue next = t.get(part);
            if (next.isnil()) t.set(part, next = new LuaTable());
            t = next;
        }
        for (NamedJavaFunction f : functions) t.set(f.getName(), function(f));
        globals.get("package").get("loaded").set(name, t);
        push(t);
    }

    // Chunks and calls

    /** Compiles source and pushes it as a function. */
    public void load(String source, String chunkName) {
        push(globals.load(source, chunkName));
    }

    /** Calls the function below the nargs arguments on top; pushes nresults results (all for MULTRET). */
    public void call(int nargs, int nresults) {
        List<LuaValue> s = stack();
        List<LuaValue> args = s.subList(s.size() - nargs, s.size());
        Varargs in = LuaValue.varargsOf(args.toArray(new LuaValue[0]));
        args.clear();
        LuaValue f = popValue();
        Varargs out = f.invoke(in);
        int n = nresults == MULTRET ? out.narg() : nresults;
        for (int i = 1; i <= n; i++) push(out.arg(i));
    }
}
