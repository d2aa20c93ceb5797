// Stand-in for com.google.firebase.database.DatabaseError (firebase-database is not served). The
// in-memory tree has no access rules, so no listener is ever cancelled and none is made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }

    public RuntimeException toException() {
        return new RuntimeException("Firebase Database error");
    }
}
