/*
 * Declares an empty class with no members.
 */
package com.caldaza.vault.adapters

class TestClass
