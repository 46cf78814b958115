// Stand-in for the Velocity API: who ran a command and with what arguments. Generic as in the real API, so plugin classes
// compiled against this stand-in get the same method descriptors and bridge methods.
package com.velocitypowered.api.command;

public interface CommandInvocation<T> {

    CommandSource source();

    T arguments();
}
