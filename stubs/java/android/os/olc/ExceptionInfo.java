// Stand-in for the OEM log-collection report (android.os.olc.ExceptionInfo): one exception report with its
// time, id, level and the logs it asks for.
package android.os.olc;

public class ExceptionInfo {
    private long mTime;
    private int mId;
    private int mExceptionLevel;
    private long mAtomicLogs;

    public void setTime(long time) {
        mTime = time;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setExceptionLevel(int exceptionLevel) {
        mExceptionLevel = exceptionLevel;
    }

    public void setAtomicLogs(long atomicLogs) {
        mAtomicLogs = atomicLogs;
    }

    @Override
    public String toString() {
        return "ExceptionInfo{id=0x" + Integer.toHexString(mId) + ", time=" + mTime + ", level=" + mExceptionLevel
                + ", atomicLogs=0x" + Long.toHexString(mAtomicLogs) + "}";
    }
}
