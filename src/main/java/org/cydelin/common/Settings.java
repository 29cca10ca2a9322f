package org.cydelin.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Typed parameters over one SharedPreferences. Subclasses declare their parameters as fields;
 * each parameter adds itself to this object's list when it is built.
 */
public class Settings {
    public final SharedPreferences sharedPreferences;
    private final List<ParameterBase<?>> parameters = new ArrayList<>();

    /**
     * Uses the default shared preferences, the file the preference screens write.
     */
    public Settings(Context context) {
        this(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public Settings(SharedPreferences sp) {
        sharedPreferences = sp;
    }

    /**
     * Stores each parameter's default where nothing is stored yet.
     */
    public void writeInitial() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for (ParameterBase<?> p : parameters) {
            if (!sharedPreferences.contains(p.key)) {
                p.writeDefault(edit);
            }
        }
        edit.apply();
    }

    /**
     * Removes every stored parameter, so each reads its default again.
     */
    public void reset() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for (ParameterBase<?> p : parameters) {
            edit.remove(p.key);
        }
        edit.apply();
    }

    public interface Parameter<T> {
        String getKey();

        T getValue();

        void setValue(T value);

        /**
         * Stores the value only when it differs from the current one.
         */
        void updateValue(T value);
    }

    public interface ParameterGetSet<T> {
        void set(SharedPreferences.Editor edit, String key, T value);

        T get(SharedPreferences prefs, String key, T def);
    }

    public class ParameterBase<T> implements Parameter<T> {
        private final String key;
        private final T defaultValue;
        private final ParameterGetSet<T> getSet;

        public ParameterBase(String key, T defaultValue, ParameterGetSet<T> getSet) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.getSet = getSet;
            parameters.add(this);
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public T getValue() {
            return getSet.get(sharedPreferences, key, defaultValue);
        }

        @Override
        public void setValue(T value) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            getSet.set(edit, key, value);
            edit.apply();
        }

        @Override
        public void updateValue(T value) {
            T stored = getValue();
            if (value == null ? stored != null : !value.equals(stored)) {
                setValue(value);
            }
        }

        private void writeDefault(SharedPreferences.Editor edit) {
            getSet.set(edit, key, defaultValue);
        }
    }

    public class ParameterBoolean extends ParameterBase<Boolean> {
        public ParameterBoolean(String key, Boolean defaultValue) {
            super(key, defaultValue, new ParameterGetSet<Boolean>() {
                @Override
                public void set(SharedPreferences.Editor edit, String key, Boolean value) {
                    edit.putBoolean(key, value);
                }

                @Override
                public Boolean get(SharedPreferences prefs, String key, Boolean def) {
                    return prefs.getBoolean(key, def);
                }
            });
        }
    }

    public class ParameterLong extends ParameterBase<Long> {
        public ParameterLong(String key, Long defaultValue) {
            super(key, defaultValue, new ParameterGetSet<Long>() {
                @Override
                public void set(SharedPreferences.Editor edit, String key, Long value) {
                    edit.putLong(key, value);
                }

                @Override
                public Long get(SharedPreferences prefs, String key, Long def) {
                    return prefs.getLong(key, def);
                }
            });
        }
    }

    /**
     * A sorted set of strings kept as a string set. Both directions copy, so the caller may edit
     * the set it gets and set it back, and the stored set never changes behind the preferences.
     */
    public class ParameterSorted extends ParameterBase<SortedSet<String>> {
        public ParameterSorted(String key, String[] defaultValue) {
            super(key, new TreeSet<>(Arrays.asList(defaultValue)), new ParameterGetSet<SortedSet<String>>() {
                @Override
                public void set(SharedPreferences.Editor edit, String key, SortedSet<String> value) {
                    edit.putStringSet(key, new TreeSet<>(value));
                }

                @Override
                public SortedSet<String> get(SharedPreferences prefs, String key, SortedSet<String> def) {
                    Set<String> stored = prefs.getStringSet(key, null);
                    return new TreeSet<>(stored == null ? def : stored);
                }
            });
        }
    }
}
