package com.talnolio.javarebel;

final class EmptyHolder {
}
