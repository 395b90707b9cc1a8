// Stand-in for the platform's IMarshallersProvider: where a protocol's serializers come from (this in-process stand-in needs none).
package com.jetbrains.rd.framework

interface IMarshallersProvider
