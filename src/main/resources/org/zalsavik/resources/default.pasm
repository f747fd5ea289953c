' template: toggles pin 0 three times, counting, then again
DAT
entry   mov     dira, #1        ' pin 0 is an output
loop    xor     outa, #1        ' toggle pin 0
        add     count, #1       ' one more toggle
        djnz    n, #loop        ' three times
        mov     n, #3
        jmp     #loop
count   long    0
n       long    3
