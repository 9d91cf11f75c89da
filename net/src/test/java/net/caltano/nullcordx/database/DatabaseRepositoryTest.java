package net.caltano.nullcordx.database;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.TestNullCordX;

import org.junit.jupiter.api.Test;

/**
 * The SQL text, driver and column names are hidden strings that stay empty, so the storage runs
 * only as far as opening the SQLite file: creating the tables and every statement then fail, are
 * logged, and the reads answer empty.
 */
class DatabaseRepositoryTest {

    @Test
    void sqliteStorageOpensAndAnswersAsFarAsTheHiddenSqlLetsIt() throws Exception {
        // Removes the database of an earlier run, so the isFile check proves this load created it.
        new File("NullCordX/database.db").delete();
        NullCordXImpl nullCordX = TestNullCordX.create();
        DatabaseRepository repository = nullCordX.getDatabaseRepository();
        repository.load(ForkJoinPool.commonPool());
        assertTrue(new File("NullCordX/database.db").isFile());

        // These writes fail inside the repository and are only logged; the test goes on, so they
        // must not throw to the caller.
        repository.saveWhitelist("Player", 1L);
        repository.saveProxy("192.0.2.66", "DETECTED", 1L);
        // get() waits for each read to finish before its result is checked.
        assertTrue(repository.getAllWhiteList().get().isEmpty());
        assertTrue(repository.getAllProxyAddress().get().isEmpty());
        assertTrue(repository.getAllUsers().get().isEmpty());
        repository.unload();
    }
}
