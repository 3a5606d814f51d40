/*
 * Declares an empty class with no fields, methods or behavior.
 */
package red.yyzkj.lsb.activity;

public class MyCaptureActivity {
}
