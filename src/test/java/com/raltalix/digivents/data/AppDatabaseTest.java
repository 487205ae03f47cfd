package com.raltalix.digivents.data;

import static org.junit.Assert.assertEquals;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.raltalix.digivents.data.parametrievento.ParametroEvento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private static <T> T offMainThread(Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    @Test
    public void findsTheParametersOfOneEventInThePrepackagedDatabase() throws Exception {
        AppDatabase db = AppDatabase.initialize(RuntimeEnvironment.getApplication());
        List<ParametroEvento> found = offMainThread(() -> {
            SupportSQLiteDatabase sql = db.getOpenHelper().getWritableDatabase();
            Object[][] rows = {{1, "COLOR", "#ff0000", 7}, {2, "LANG", "IT", 7}, {3, "COLOR", "#00ff00", 8}};
            for (Object[] row : rows)
                sql.execSQL("insert into parametri_evento (Id, Key, Value, id_evento) values (?, ?, ?, ?)", row);
            return db.parametroEventoRepository().findByIdEvento(7);
        });

        assertEquals(2, found.size());
        assertEquals("COLOR", found.get(0).getKey());
        assertEquals("#ff0000", found.get(0).getValue());
        assertEquals("LANG", found.get(1).getKey());
        assertEquals(7, found.get(1).getIdEvento());
        assertEquals(0, offMainThread(() -> db.parametroEventoRepository().findByIdEvento(9)).size());
    }
}
