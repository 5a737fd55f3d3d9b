/*
 * Plain data holder for one achievement: its ID, texts, point value, secrecy and online/offline
 * flags, and the date it was earned. The constructor sets every number to zero, every string to
 * empty and every flag to false.
 */
package com.syrario.wds;

class UE3Achievement {
    public int Id;
    public String Name;
    public String Description;
    public String HowTo;
    public int MonthEarned;
    public int DayEarned;
    public int YearEarned;
    public int DayOfWeekEarned;
    public int Points;
    public boolean IsSecret;
    public boolean WasAchievedOnline;
    public boolean WasAchievedOffline;

    public UE3Achievement() {
        Id = 0;
        Name = "";
        Description = "";
        HowTo = "";
        MonthEarned = 0;
        DayEarned = 0;
        YearEarned = 0;
        DayOfWeekEarned = 0;
        Points = 0;
        IsSecret = false;
        WasAchievedOnline = false;
        WasAchievedOffline = false;
    }

}
