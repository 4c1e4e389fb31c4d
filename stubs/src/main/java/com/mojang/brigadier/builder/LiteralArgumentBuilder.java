// Stand-in for Brigadier's literal node: a word, who may use it, its children and its body.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class LiteralArgumentBuilder<S> {
    private final String literal;
    private final List<LiteralArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        // Two children with the same word are both kept, and the dispatcher takes the first usable
        // one; Brigadier merges a child whose name is already present.
        this.children.add(child);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getLiteral() {
        return this.literal;
    }

    public List<LiteralArgumentBuilder<S>> getChildren() {
        return this.children;
    }

    public boolean canUse(S source) {
        return this.requirement.test(source);
    }

    public Command<S> getCommand() {
        return this.command;
    }
}
