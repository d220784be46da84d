/*
 * A generic builder that fixes three of c_2's type parameters and exists to keep chained calls
 * typed as a_2. Each a overload passes its argument to the matching b in c_2 and returns this.
 * Each b override calls back into the matching a, so a call made through a c_2 reference still
 * returns this same object. Copying runs through c(), b() and clone(), which all end in c_2's c().
 */
package com.a.a;

import android.content.Context;

import com.a.a.d.c.g;
import com.a.a.e.m;
import com.a.a.g.f;

public class a_2<ModelType> extends c_2<ModelType, g, com.a.a.d.d.e.a_2, com.a.a.d.d.b.b_2 > {
    a_2(Context context, Class<ModelType> modelClass, f<ModelType, g, com.a.a.d.d.e.a_2, com.a.a.d.d.b.b_2 > provider, e_2 owner, m tracker, com.a.a.e.g lifecycle) {
        super(context, modelClass, provider, com.a.a.d.d.b.b_2.class, owner, tracker, lifecycle);
        // Called here so the value set in a() is present on every new instance.
        this.a();
    }

    public final a_2<ModelType> a() {
        super.a(new com.a.a.h.a.a_2());
        return this;
    }

    public a_2<ModelType> a(int width, int height) {
        super.b(width, height);
        return this;
    }

    public a_2<ModelType> a(com.a.a.d.b.b_2 value) {
        super.b(value);
        return this;
    }

    public a_2<ModelType> a(com.a.a.d.b_2<g> value) {
        super.b(value);
        return this;
    }

    public a_2<ModelType> a(com.a.a.d.c_2 value) {
        super.b(value);
        return this;
    }

    public a_2<ModelType> a(com.a.a.d.e_2<g, com.a.a.d.d.e.a_2> value) {
        super.b(value);
        return this;
    }

    public a_2<ModelType> a(ModelType model) {
        super.b(model);
        return this;
    }

    public a_2<ModelType> a(boolean flag) {
        super.b(flag);
        return this;
    }

    public a_2<ModelType> a(com.a.a.d.g<com.a.a.d.d.e.a_2>... values) {
        super.b(values);
        return this;
    }

    public a_2<ModelType> b() {
        // The copy made by c_2's c() is cast back to a_2 so chaining keeps the narrow type.
        return (a_2) super.c();
    }

    @Override
    public c_2 b(int width, int height) {
        return this.a(width, height);
    }

    @Override
    public c_2 b(com.a.a.d.b.b_2 value) {
        return this.a(value);
    }

    @Override
    public c_2 b(com.a.a.d.b_2 value) {
        return this.a(value);
    }

    @Override
    public c_2 b(com.a.a.d.c_2 value) {
        return this.a(value);
    }

    @Override
    public c_2 b(com.a.a.d.e_2 value) {
        return this.a(value);
    }

    @Override
    public c_2 b(Object model) {
        // Unchecked cast; a model of another type is not caught here.
        return this.a((ModelType) model);
    }

    @Override
    public c_2 b(boolean flag) {
        return this.a(flag);
    }

    @Override
    public c_2 b(com.a.a.d.g[] values) {
        return this.a(values);
    }

    @Override
    public c_2 c() {
        return this.b();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // clone returns the same copy as b().
        return this.b();
    }
}
